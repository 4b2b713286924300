/*
 * Displays a player's ladder information as a RecyclerView list built from a flat list of Item
 * models. getItemViewType maps each item's class, and for LastResultItem its isHeader flag, to one
 * of four view-type codes. onCreateViewHolder turns that code into an inflated layout and a
 * matching holder, and onBindViewHolder passes the item to the holder's setData. The view
 * refreshes only when the items property is assigned, not when a list already held is changed in
 * place.
 */
package com.syvavex.base.ladder.presentation.activities.playerInfo.recycler

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.R
import com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.model.Header
import com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.model.Item
import com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.model.LastResultItem
import com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.model.StatisticsItem
import com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.viewHolders.HeaderViewHolder
import com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.viewHolders.LadderPlayerInfoViewHolder
import com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.viewHolders.PlayerLastGameViewHolder
import com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.viewHolders.PlayerStatViewHolder

import java.util.LinkedList

/**
 * The context is used only to get a LayoutInflater for new rows.
 */
class LadderPlayerInfoAdapter(private val context: Context) : RecyclerView.Adapter<LadderPlayerInfoViewHolder>() {
    /**
     * These codes link getItemViewType to onCreateViewHolder, so a new item kind needs a code and
     * a branch in both.
     */
    private companion object {
        const val STAT_VIEW_TYPE = 0
        const val LAST_GAME_HEADER_VIEW_TYPE = 1
        const val LAST_GAME_CELL_VIEW_TYPE = 2
        const val HEADER = 3
    }

    //<editor-fold desc="Fields">
    var items: List<Item> = LinkedList()
        set(value) {
            field = value

            // Every visible row is rebound, with no per-item change animations.
            notifyDataSetChanged()
        }
    //</editor-fold>

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LadderPlayerInfoViewHolder {
        val inflater = LayoutInflater.from(context)
        val viewHolder = when (viewType) {
            STAT_VIEW_TYPE -> {
                val view = inflater.inflate(R.layout.view_holder_ladder_player_info_statistics_cell, parent, false)
                PlayerStatViewHolder(view)
            }
            LAST_GAME_HEADER_VIEW_TYPE -> {
                val view = inflater.inflate(R.layout.view_holder_ladder_player_info_header_cell, parent, false)
                // Last-game header rows use the same holder class as last-game rows and differ
                // only by layout.
                PlayerLastGameViewHolder(view)
            }
            LAST_GAME_CELL_VIEW_TYPE -> {
                val view = inflater.inflate(R.layout.view_holder_ladder_player_info_last_games_cell, parent, false)
                PlayerLastGameViewHolder(view)
            }
            // An item of another Item subclass reaches neither branch and fails in getItemViewType
            // before this point.
            HEADER -> {
                val view = inflater.inflate(R.layout.view_holder_ladder_player_info_header, parent, false)
                HeaderViewHolder(view)
            }
            else -> throw RuntimeException("View type was not found")
        }

        return viewHolder
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: LadderPlayerInfoViewHolder, position: Int) {
        // The holder was created for this same position's view type, so its kind matches the item
        // passed to it.
        holder.setData(items[position])
    }

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        val adapterPosition = when (item) {
            is StatisticsItem -> STAT_VIEW_TYPE
            is LastResultItem -> {
                // LastResultItem(text, oppId, isHeader = true) gives code 1 and the header-cell
                // layout; the default false gives code 2.
                if (item.isHeader) {
                    LAST_GAME_HEADER_VIEW_TYPE
                } else {
                    LAST_GAME_CELL_VIEW_TYPE
                }
            }
            is Header -> HEADER
            else -> throw RuntimeException("Unknown view type")
        }

        return adapterPosition
    }
}
