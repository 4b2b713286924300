/*
 * Shows one ladder standings table in a RecyclerView, and the table's shape depends on which
 * response object the adapter was built with. onCreateViewHolder picks a 3-, 4-, 5- or 6-column
 * card layout from the response's runtime type, and onBindViewHolder fills that card through the
 * setRows overload whose String count matches it. Position 0 is a header row of fixed labels, and
 * each later position shows entry position - 1 of the response's data list. Data rows pass a
 * nonzero user ID, so the name cell opens that player's info screen and an avatar is loaded.
 * Header rows pass no ID and hide the avatar.
 */
package com.syvavex.base.ladder.presentation.activities.standings

import android.graphics.Typeface
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import com.syvavex.base.ladder.model.standings.model.ResponseBestStreaks
import com.syvavex.base.ladder.model.standings.model.ResponseFormerNumberOnes
import com.syvavex.base.ladder.model.standings.model.ResponseLastMonthlyPrizeWinners
import com.syvavex.base.ladder.model.standings.model.ResponseMostGamesPlayed
import com.syvavex.base.ladder.model.standings.model.ResponseMostTourneyGamesWon
import com.syvavex.base.ladder.model.standings.model.ResponseMostTourneysWon
import com.syvavex.base.ladder.model.standings.model.ResponseMostWins
import com.syvavex.base.ladder.model.standings.model.ResponseTopRank
import com.syvavex.base.ladder.model.standings.model.ResponseTopWinsPercent
import com.syvavex.base.ladder.presentation.activities.playerInfo.LadderPlayerInfoActivity
import com.squareup.picasso.Picasso

/**
 * The response is typed Any and narrowed by `is` checks in three overrides. Those checks in
 * onCreateViewHolder, onBindViewHolder and getItemCount must stay in step. A new response type
 * needs a branch in all three, and without one in getItemCount it gets no rows.
 */
class StandingsRecyclerAdapter(private val response: Any): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * viewType is not consulted here, so header and data rows are inflated from the same card and
     * differ only in how they are bound.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // For example, ResponseTopRank gets the 4-column card and binds four strings. The else
        // branch serves ResponseMostWins, ResponseTopWinsPercent, ResponseMostTourneysWon and
        // ResponseBestStreaks, which each bind five strings. Unrecognized types also land there,
        // but they report zero items, so no holder is ever requested for them.
        when(response){
            is ResponseFormerNumberOnes, is ResponseLastMonthlyPrizeWinners -> return StandingsViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.standings_3_col_card, parent, false))
            is ResponseTopRank, is ResponseMostGamesPlayed -> return StandingsViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.standings_4_col_card, parent, false))
            is ResponseMostTourneyGamesWon -> return StandingsViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.standings_6_col_card, parent, false))
            else -> return StandingsViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.standings_5_col_card, parent, false))
        }
    }
    /**
     * Every branch follows one pattern: position 0 is styled as a header and given labels, and any
     * other position reads data[position - 1], so position 1 shows the first entry. The number of
     * strings passed picks the setRows overload, and it must equal the column count of the card
     * chosen in onCreateViewHolder, or the overload looks up views that card does not contain.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // There is no else branch, so an unrecognized response binds nothing; that cannot arise
        // because getItemCount reports 0 rows for such a type.
        when(response){
            is ResponseTopRank -> {
                // Four strings match the 4-column card. rank, nGames and idle are turned into text
                // with toString, and userID is converted to Long to fit the overloads, where 0
                // means header.
                if(position != 0) setRows(holder, response.data[position - 1].rank.toString(), response.data[position - 1].name, response.data[position - 1].nGames.toString(), response.data[position - 1].idle.toString(), response.data[position - 1].userID.toLong())
                else {
                    // The header colour is set here and never cleared by data binding. This is
                    // only sound because getItemViewType gives the header its own type, so
                    // RecyclerView does not recycle this view into an entry position.
                    holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.ladder_table_header_original))
                    // The declared non-null LinearLayout type makes Kotlin check the lookup, so an
                    // ID missing from the inflated card throws here instead of failing silently.
                    val tableRow: LinearLayout = holder.itemView.findViewById(R.id.standing4TableRow)
                    // Replacing the card's row height with WRAP_CONTENT lets the header grow to
                    // fit labels that contain line breaks, such as "IDLE\nDAYS".
                    tableRow.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    // userID keeps its default of 0, so setRows hides the avatar and centres the
                    // label in the name column, and no click listener is attached.
                    setRows(holder, "#", "NAME", "GAMES", "IDLE\nDAYS")
                }
            }
            is ResponseMostWins -> {
                // spot goes straight into a String parameter, so for this type it is already a
                // String; other branches convert their spot with toString.
                if(position != 0) setRows(holder, response.data[position - 1].spot, response.data[position - 1].name, response.data[position - 1].nWon.toString(), response.data[position - 1].nGames.toString(), response.data[position - 1].idle.toString(), response.data[position - 1].userID.toLong())
                else {
                    holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.ladder_table_header_original))
                    val tableRow: LinearLayout = holder.itemView.findViewById(R.id.standing5TableRow)
                    tableRow.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    setRows(holder, "#", "NAME", "NWINS", "GAMES", "IDLE\nDAYS")
                }
            }
            is ResponseTopWinsPercent -> {
                // winPC is shown as its plain toString, so no rounding or percent sign is added
                // here.
                if(position != 0) setRows(holder, response.data[position - 1].spot, response.data[position - 1].name, response.data[position - 1].winPC.toString(), response.data[position - 1].nGames.toString(), response.data[position - 1].idle.toString(), response.data[position - 1].userID.toLong())
                else {
                    holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.ladder_table_header_original))
                    val tableRow: LinearLayout = holder.itemView.findViewById(R.id.standing5TableRow)
                    tableRow.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    setRows(holder, "#", "NAME", "WINPC", "GAMES\nPLAYED", "IDLE\nDAYS")
                }
            }
            is ResponseMostGamesPlayed -> {
                // Same four columns and header labels as ResponseTopRank, but the first column
                // shows spot where that branch shows rank.
                if(position != 0) setRows(holder, response.data[position - 1].spot.toString(), response.data[position - 1].name, response.data[position - 1].nGames.toString(), response.data[position - 1].idle.toString(), response.data[position - 1].userID.toLong())
                else {
                    holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.ladder_table_header_original))
                    val tableRow: LinearLayout = holder.itemView.findViewById(R.id.standing4TableRow)
                    tableRow.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    setRows(holder, "#", "NAME", "GAMES", "IDLE\nDAYS")
                }
            }
            is ResponseMostTourneyGamesWon -> {
                // The only branch with six values: tourney games played, tourney games won,
                // tourneys and idle days after spot and name. This matches the six-column card
                // inflated for this type.
                if(position != 0) setRows(holder, response.data[position - 1].spot.toString(), response.data[position - 1].name, response.data[position - 1].nTrnGames.toString(), response.data[position - 1].nTrnGamesWon.toString(), response.data[position - 1].nTourneys.toString(), response.data[position - 1].idle.toString(), response.data[position - 1].userID.toLong())
                else {
                    holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.ladder_table_header_original))
                    val tableRow: LinearLayout = holder.itemView.findViewById(R.id.standing6TableRow)
                    tableRow.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    // These three-line labels are the tallest header text in the adapter, and the
                    // WRAP_CONTENT height set just above is what makes room for them.
                    setRows(holder, "#", "NAME", "NTOURNEY\nGAMES\nPLAYED", "NTOURNEY\nGAMES\nWON", "NTOURNEYS", "IDLE\nDAYS")
                }
            }
            is ResponseMostTourneysWon -> {
                if(position != 0) setRows(holder, response.data[position - 1].spot, response.data[position - 1].name, response.data[position - 1].nTourneysWon.toString(), response.data[position - 1].nTourneys.toString(), response.data[position - 1].idle.toString(), response.data[position - 1].userID.toLong())
                else {
                    holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.ladder_table_header_original))
                    val tableRow: LinearLayout = holder.itemView.findViewById(R.id.standing5TableRow)
                    tableRow.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    setRows(holder, "#", "NAME", "NTOURNEYS\nWON", "NTOURNEYS", "IDLE\nDAYS")
                }
            }
            is ResponseBestStreaks -> {
                if(position != 0) setRows(holder, response.data[position - 1].spot, response.data[position - 1].name, response.data[position - 1].bestStreak.toString(), response.data[position - 1].nGames.toString(), response.data[position - 1].idle.toString(), response.data[position - 1].userID.toLong())
                else {
                    holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.ladder_table_header_original))
                    val tableRow: LinearLayout = holder.itemView.findViewById(R.id.standing5TableRow)
                    tableRow.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    setRows(holder, "#", "NAME", "BEST\nSTREAK", "GAMES", "IDLE\nDAYS")
                }
            }
            is ResponseFormerNumberOnes -> {
                // Only three columns here, and reportTime is passed as an existing string, so this
                // adapter applies no date formatting.
                if(position != 0) setRows(holder, response.data[position - 1].spot, response.data[position - 1].name, response.data[position - 1].reportTime, response.data[position - 1].userID.toLong())
                else {
                    holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.ladder_table_header_original))
                    val tableRow: LinearLayout = holder.itemView.findViewById(R.id.standing3TableRow)
                    tableRow.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    setRows(holder, "#", "NAME", "DATE")
                }
            }
            is ResponseLastMonthlyPrizeWinners -> {
                // Same shape as the former-number-ones branch, with prizeTime in the date column
                // under the same "DATE" label.
                if(position != 0) setRows(holder, response.data[position - 1].spot, response.data[position - 1].name, response.data[position - 1].prizeTime, response.data[position - 1].userID.toLong())
                else {
                    holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.ladder_table_header_original))
                    val tableRow: LinearLayout = holder.itemView.findViewById(R.id.standing3TableRow)
                    tableRow.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    setRows(holder, "#", "NAME", "DATE")
                }
            }
        }
    }
    /**
     * Binds the 3-column card. Any nonzero userID marks a player row. The default 0 marks the
     * header, so the ID doubles as the switch between the two row styles.
     */
    fun setRows(holder: RecyclerView.ViewHolder, col1: String, col2: String, col3: String, userID: Long = 0){
        holder.itemView.findViewById<TextView>(R.id.stand_3_col_1).text = col1
        holder.itemView.findViewById<TextView>(R.id.stand_3_col_2).text = col2
        holder.itemView.findViewById<TextView>(R.id.stand_3_col_3).text = col3
        // The literal is converted because Kotlin does not allow == or != between a Long and an
        // Int.
        if(userID != 0.toLong()) {
            // Only the name cell is clickable. The lambda captures this bind's userID and passes
            // it with the view's context to LadderPlayerInfoActivity.newInstance. A later bind
            // replaces the listener, so a recycled row opens the player it currently shows.
            holder.itemView.findViewById<TextView>(R.id.stand_3_col_2).setOnClickListener {
                LadderPlayerInfoActivity.newInstance(holder.itemView.context, userID)
            }
            // Bold is applied to the rank and value columns but not the name column, and only on
            // data rows; header labels keep the card's own typeface.
            holder.itemView.findViewById<TextView>(R.id.stand_3_col_1).typeface = Typeface.DEFAULT_BOLD
            holder.itemView.findViewById<TextView>(R.id.stand_3_col_3).typeface = Typeface.DEFAULT_BOLD
            // Picasso loads the image asynchronously and sets it into the ImageView when it
            // arrives. The request address embeds the user ID and is passed through
            // BaseApplication.url before loading.
            Picasso.get().load(BaseApplication.url("https://games.example/cgi-bin/get_avatar.plx?size=6&uid=${userID}")).into(holder.itemView.findViewById<ImageView>(R.id.stand_3_avatar))
        }
        else {
            // GONE takes the avatar out of the row's layout entirely rather than leaving an empty
            // gap, and centring then places the label in the middle of its cell.
            holder.itemView.findViewById<ImageView>(R.id.stand_3_avatar).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.stand_3_col_2).gravity = Gravity.CENTER
        }
    }
    /**
     * Same steps as the 3-column overload, applied to the stand_4_* views with columns 3 and 4
     * bolded. ResponseTopRank and ResponseMostGamesPlayed use it.
     */
    fun setRows(holder: RecyclerView.ViewHolder, col1: String, col2: String, col3: String, col4: String, userID: Long = 0){
        holder.itemView.findViewById<TextView>(R.id.stand_4_col_1).text = col1
        holder.itemView.findViewById<TextView>(R.id.stand_4_col_2).text = col2
        holder.itemView.findViewById<TextView>(R.id.stand_4_col_3).text = col3
        holder.itemView.findViewById<TextView>(R.id.stand_4_col_4).text = col4
        if(userID != 0.toLong()) {
            holder.itemView.findViewById<TextView>(R.id.stand_4_col_2).setOnClickListener {
                LadderPlayerInfoActivity.newInstance(holder.itemView.context, userID)
            }
            holder.itemView.findViewById<TextView>(R.id.stand_4_col_1).typeface = Typeface.DEFAULT_BOLD
            holder.itemView.findViewById<TextView>(R.id.stand_4_col_3).typeface = Typeface.DEFAULT_BOLD
            holder.itemView.findViewById<TextView>(R.id.stand_4_col_4).typeface = Typeface.DEFAULT_BOLD
            Picasso.get().load(BaseApplication.url("https://games.example/cgi-bin/get_avatar.plx?size=6&uid=${userID}")).into(holder.itemView.findViewById<ImageView>(R.id.stand_4_avatar))
        }
        else {
            holder.itemView.findViewById<ImageView>(R.id.stand_4_avatar).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.stand_4_col_2).gravity = Gravity.CENTER
        }
    }
    /**
     * Same steps applied to the stand_5_* views. It serves the four response types that fall to
     * the 5-column card, and each of them passes five strings.
     */
    fun setRows(holder: RecyclerView.ViewHolder, col1: String, col2: String, col3: String, col4: String, col5: String, userID: Long = 0){
        holder.itemView.findViewById<TextView>(R.id.stand_5_col_1).text = col1
        holder.itemView.findViewById<TextView>(R.id.stand_5_col_2).text = col2
        holder.itemView.findViewById<TextView>(R.id.stand_5_col_3).text = col3
        holder.itemView.findViewById<TextView>(R.id.stand_5_col_4).text = col4
        holder.itemView.findViewById<TextView>(R.id.stand_5_col_5).text = col5
        if(userID != 0.toLong()) {
            holder.itemView.findViewById<TextView>(R.id.stand_5_col_2).setOnClickListener {
                LadderPlayerInfoActivity.newInstance(holder.itemView.context, userID)
            }
            holder.itemView.findViewById<TextView>(R.id.stand_5_col_1).typeface = Typeface.DEFAULT_BOLD
            holder.itemView.findViewById<TextView>(R.id.stand_5_col_3).typeface = Typeface.DEFAULT_BOLD
            holder.itemView.findViewById<TextView>(R.id.stand_5_col_4).typeface = Typeface.DEFAULT_BOLD
            holder.itemView.findViewById<TextView>(R.id.stand_5_col_5).typeface = Typeface.DEFAULT_BOLD
            Picasso.get().load(BaseApplication.url("https://games.example/cgi-bin/get_avatar.plx?size=6&uid=${userID}")).into(holder.itemView.findViewById<ImageView>(R.id.stand_5_avatar))
        }
        else {
            holder.itemView.findViewById<ImageView>(R.id.stand_5_avatar).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.stand_5_col_2).gravity = Gravity.CENTER
        }
    }
    /**
     * Same steps applied to the stand_6_* views. Only ResponseMostTourneyGamesWon calls it.
     */
    fun setRows(holder: RecyclerView.ViewHolder, col1: String, col2: String, col3: String, col4: String, col5: String, col6: String, userID: Long = 0){
        holder.itemView.findViewById<TextView>(R.id.stand_6_col_1).text = col1
        holder.itemView.findViewById<TextView>(R.id.stand_6_col_2).text = col2
        holder.itemView.findViewById<TextView>(R.id.stand_6_col_3).text = col3
        holder.itemView.findViewById<TextView>(R.id.stand_6_col_4).text = col4
        holder.itemView.findViewById<TextView>(R.id.stand_6_col_5).text = col5
        holder.itemView.findViewById<TextView>(R.id.stand_6_col_6).text = col6
        if(userID != 0.toLong()) {
            holder.itemView.findViewById<TextView>(R.id.stand_6_col_2).setOnClickListener {
                LadderPlayerInfoActivity.newInstance(holder.itemView.context, userID)
            }
            holder.itemView.findViewById<TextView>(R.id.stand_6_col_1).typeface = Typeface.DEFAULT_BOLD
            holder.itemView.findViewById<TextView>(R.id.stand_6_col_3).typeface = Typeface.DEFAULT_BOLD
            holder.itemView.findViewById<TextView>(R.id.stand_6_col_4).typeface = Typeface.DEFAULT_BOLD
            holder.itemView.findViewById<TextView>(R.id.stand_6_col_5).typeface = Typeface.DEFAULT_BOLD
            holder.itemView.findViewById<TextView>(R.id.stand_6_col_6).typeface = Typeface.DEFAULT_BOLD
            Picasso.get().load(BaseApplication.url("https://games.example/cgi-bin/get_avatar.plx?size=6&uid=${userID}")).into(holder.itemView.findViewById<ImageView>(R.id.stand_6_avatar))
        }
        else {
            holder.itemView.findViewById<ImageView>(R.id.stand_6_avatar).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.stand_6_col_2).gravity = Gravity.CENTER
        }
    }
    /**
     * For a response with 10 entries this returns 11, with the header at position 0 and entries at
     * positions 1 through 10. An empty data list still yields 1, so the header is shown on its
     * own.
     */
    override fun getItemCount(): Int {
        // One extra row for the column header
        when(response){
            is ResponseTopRank -> return response.data.size + 1
            is ResponseMostWins -> return response.data.size + 1
            is ResponseTopWinsPercent -> return response.data.size + 1
            is ResponseMostGamesPlayed -> return response.data.size + 1
            is ResponseMostTourneyGamesWon -> return response.data.size + 1
            is ResponseMostTourneysWon -> return response.data.size + 1
            is ResponseBestStreaks -> return response.data.size + 1
            is ResponseFormerNumberOnes -> return response.data.size + 1
            is ResponseLastMonthlyPrizeWinners -> return response.data.size + 1
        }
        // Reached only for a response whose type no branch names, which leaves the table with no
        // rows at all.
        return 0
    }
    /**
     * RecyclerView reuses a view only for positions of the same type. Header binding sets a
     * background colour, a height, a hidden avatar and a centred name, and data binding never
     * resets any of these. Keeping the header as type 0 and entries as type 1 stops a header view
     * from being reused for an entry.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position != 0) 1 else 0
    }
}
