/*
 * Shows the ladder hall as one RecyclerView list of sections in fixed order: a top-players table
 * with a header and footer, a tourneys table and a news list, each with a header row. The
 * constructor works out every section's start and end position from the ladder's list sizes.
 * getItemViewType, onCreateViewHolder and onBindViewHolder all read those positions, and
 * getItemCount must add up to the same total.
 */
package com.syvavex.base.ladder.presentation.activities.main.ladderhalladapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.R
import com.syvavex.base.ladder.model.Ladder
import com.syvavex.base.ladder.model.Player
import com.syvavex.base.ladder.presentation.activities.main.ladderhalladapter.ladderholder.FooterTableHolder
import com.syvavex.base.ladder.presentation.activities.main.ladderhalladapter.ladderholder.HeaderTableHolder
import com.syvavex.base.ladder.presentation.activities.main.ladderhalladapter.ladderholder.NewsTableHolder
import com.syvavex.base.ladder.presentation.activities.main.ladderhalladapter.ladderholder.PlayersTableHolder
import com.syvavex.base.ladder.presentation.activities.main.ladderhalladapter.ladderholder.TourneysTableHolder

class LadderRecyclerAdapter(private val ladder: Ladder) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Five rows of four columns, so the players table shows twenty players.
     */
    val PLAYERS_ROWS_COUNT: Int = 5
    var newsRowsCount: Int = ladder.news.size
    var tourneysRowsCount: Int = ladder.tourneys.size
    /**
     * top1_10 is copied into a new list and top11_20 is appended, giving indices 0..9 and then
     * 10..19; onBindViewHolder reads up to index 19, so the combined list needs at least twenty
     * entries.
     */
    var topPlayers: List<Player> = ladder.top1_10.toMutableList()
        .apply { addAll(ladder.top11_20) }

    var startTopPlayersPos = 0
    var finishTopPlayersPos = 0
    var footerTopPlayersPos = 0
    var headerTourneysPos = 0
    var startTourneysPos = 0
    var finishTourneysPos = 0
    var headerNewsPos = 0
    var startNewsPos = 0
    var finishNewsPos = 0
    var headerTopPlayersPos = 0

    /**
     * This runs after the property initializers above, because Kotlin runs them in declaration
     * order, so the counts are already set. With 2 tourneys and 3 news items the positions are
     * players 1..5, footer 6, tourneys header 7, tourneys 8..9, news header 10 and news 11..13.
     */
    init {
        startTopPlayersPos = 1
        finishTopPlayersPos = PLAYERS_ROWS_COUNT + startTopPlayersPos - 1
        footerTopPlayersPos = finishTopPlayersPos + 1
        headerTourneysPos = footerTopPlayersPos + 1
        startTourneysPos = headerTourneysPos + 1
        finishTourneysPos = startTourneysPos + tourneysRowsCount - 1
        headerNewsPos = finishTourneysPos + 1
        startNewsPos = headerNewsPos + 1
        finishNewsPos = startNewsPos + newsRowsCount - 1
    }

    override fun getItemViewType(position: Int): Int {
        var rowType: Int
        // Header and footer positions are matched first. With an empty section, finish equals that
        // section's header position (for 0 tourneys both are 7), and the header branch wins. Any
        // other position outside the tourney and news ranges, meaning 1..5, gets the players type.
        when (position) {
            headerTopPlayersPos, headerTourneysPos, headerNewsPos -> rowType =
                RowType.HEADER_TABLE_ROW_TYPE.rowType
            footerTopPlayersPos -> rowType =
                RowType.FOOTER_ROW_TYPE.rowType
            else -> when {
                startTourneysPos <= position && finishTourneysPos >= position -> {
                    rowType = RowType.TOURNEYS_ROW_TYPE.rowType
                }
                startNewsPos <= position && finishNewsPos >= position -> {
                    rowType = RowType.NEWS_ROW_TYPE.rowType
                }
                else -> {
                    rowType = RowType.PLAYERS_ROW_TYPE.rowType
                }
            }
        }
        return rowType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Branches are tried in order. The casts rely on getItemViewType having given each
        // position the matching holder type.
        when (position) {
            headerTopPlayersPos -> (holder as HeaderTableHolder).bind("TOP 20 PLAYERS")
            // Each row shows four columns; column N holds ranks 5*(N-1)+1 .. 5*N
            in startTopPlayersPos..finishTopPlayersPos -> (holder as PlayersTableHolder).bind(
                topPlayers[position - 1],
                topPlayers[position + 4],
                topPlayers[position + 9],
                topPlayers[position + 14]
            )
            footerTopPlayersPos -> (holder as FooterTableHolder).bind(ladder.nextMonth)
            headerTourneysPos -> {
                // The header row stays even with no tourneys, so its text reports that the list is
                // empty.
                if (tourneysRowsCount != 0) (holder as HeaderTableHolder).bind("LADDER TOURNEYS")
                else (holder as HeaderTableHolder).bind("NO TOURNEYS AVAILABLE NOW")
            }
            in startTourneysPos..finishTourneysPos -> (holder as TourneysTableHolder).bind(ladder.tourneys[position - startTourneysPos])
            headerNewsPos -> (holder as HeaderTableHolder).bind("NEWS")
            in startNewsPos..finishNewsPos -> (holder as NewsTableHolder).bind(ladder.news[position - startNewsPos])
        }
    }

    override fun getItemCount(): Int {
        // With 2 tourneys and 3 news items this is 14, and its last index, 13, equals
        // finishNewsPos.
        return 1 + PLAYERS_ROWS_COUNT + 1 + 1 + tourneysRowsCount + 1 + newsRowsCount
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            RowType.HEADER_TABLE_ROW_TYPE.rowType -> {
                // attachToRoot is false because RecyclerView adds the row view to the list itself.
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.ladder_table_head_row, parent, false)
                return HeaderTableHolder(view)
            }
            RowType.PLAYERS_ROW_TYPE.rowType -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.ladder_table_players_row, parent, false)
                return PlayersTableHolder(view)
            }
            RowType.FOOTER_ROW_TYPE.rowType -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.ladder_table_footer_row, parent, false)
                return FooterTableHolder(view)
            }
            RowType.TOURNEYS_ROW_TYPE.rowType -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.ladder_table_tourneys_row, parent, false)
                return TourneysTableHolder(view)
            }
            RowType.NEWS_ROW_TYPE.rowType -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.ladder_table_news_row, parent, false)
                return NewsTableHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.ladder_table_head_row, parent, false)
                return HeaderTableHolder(view)
            }
        }
    }

}
