/*
 * Binds one statement entry to a table row, putting the time, fee, points stamp and points into
 * text views and the event into the status button. The button's behaviour depends on the entry
 * type. "Z", "G" and "C" disable it. "M" opens MinitourneysActivity with a URL built from
 * tourneyID, and "T" opens TournamentDetailsActivity with tourneyID as an extra. Any other type
 * gets a listener that does nothing.
 */
package com.syvavex.base.ladder.presentation.activities.ladderPoints.recycler.viewHolders

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import com.syvavex.base.data.model.points.MatchItem
import com.syvavex.base.ladder.presentation.activities.miniTourneys.MinitourneysActivity
import com.syvavex.base.tournament.TournamentDetailsActivity

class LadderPointsPointItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * The item view's context is used to start the other activities.
     */
    private val context: Context = itemView.context
    fun setItem(matchItem: MatchItem) {
        // Holders are recycled, so the button is re-enabled first; otherwise a row that once
        // showed a "Z" entry would stay disabled.
        itemView.findViewById<Button>(R.id.status).isEnabled = true
        itemView.findViewById<TextView>(R.id.time).text = matchItem.transTime
        itemView.findViewById<Button>(R.id.status).text = matchItem.event
        when (matchItem.type) {
            "Z", "G", "C" -> itemView.findViewById<Button>(R.id.status).isEnabled = false
            else -> {
                // The type is checked again inside the listener, so for types other than "M" and
                // "T" a click has no effect.
                itemView.findViewById<Button>(R.id.status).setOnClickListener {
                    when (matchItem.type) {
                        "M" -> {
                            // The URL embeds this entry's tourneyID and is passed through
                            // BaseApplication.url before MinitourneysActivity receives it.
                            val url = BaseApplication.url("https://www.games.example/cgi-bin/show_mt.plx?tid=${matchItem.tourneyID}")
                            MinitourneysActivity.newInstance(context, url)
                        }
                        "T" -> {
                            val detailsIntent = Intent(context, TournamentDetailsActivity::class.java)
                            // The tourney id is sent under the extra key "tournamentID".
                            detailsIntent.putExtra("tournamentID", matchItem.tourneyID)
                            context.startActivity(detailsIntent)
                        }
                    }
                }
            }
        }

        itemView.findViewById<TextView>(R.id.fee).text = matchItem.fee
        // String templates turn pointsStamp and points into text for these views.
        itemView.findViewById<TextView>(R.id.ladder_points).text = "${matchItem.pointsStamp}"
        itemView.findViewById<TextView>(R.id.points_up).text = "${matchItem.points}"
    }
}
