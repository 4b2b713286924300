/*
 * Shows one tourney row in a RecyclerView list. Views are looked up once in init, while bind can
 * run many times on the same holder as rows are recycled. Each bind fills the start time and name,
 * sets a tap handler that opens the details screen, and keeps the Job from Timer so the next bind
 * can cancel it.
 */
package com.syvavex.base.ladder.presentation.activities.main.ladderhalladapter.ladderholder

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.syvavex.base.R
import com.syvavex.base.ladder.model.Tourneys
import com.syvavex.base.ladder.utils.Timer
import com.syvavex.base.model.Tournament
import com.syvavex.base.tournament.TournamentDetailsActivity
import java.io.Serializable
import kotlinx.coroutines.Job

class TourneysTableHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var startTime: TextView? = null
    var tourneyName: TextView? = null
    var reverseTimerTourney: TextView? = null
    /**
     * Countdown job for the tourney bound now; null before the first bind.
     */
    private var countdown: Job? = null

    init {
        startTime = itemView.findViewById(R.id.startTime)
        tourneyName = itemView.findViewById(R.id.nameLadderTourney)
        reverseTimerTourney = itemView.findViewById(R.id.reverseTimerTourney)
    }

    fun bind(tourney: Tourneys) {
        // The !! throws if the row layout lacks these ids.
        startTime!!.text = tourney.StartTime
        tourneyName!!.text = tourney.Name
        itemView.setOnClickListener { showTourneyInfo(tourney) }
        // A rebound holder stops the countdown of its previous tourney
        countdown?.cancel()
        countdown = Timer().getStartsIn(tourney.StartTime) {
            // The timer's callback writes each text it produces into this holder's view.
            reverseTimerTourney!!.text = it
        }

    }

    fun showTourneyInfo(tourney: Tourneys) {
        val tournament = Tournament(tourney)
        val intent: Intent
        intent = Intent(itemView.context, TournamentDetailsActivity::class.java)
        // The details screen must read the extra under this same "tournament" key.
        intent.putExtra("tournament", tournament as Serializable?)
        ContextCompat.startActivity(itemView.context, intent, null)

    }

}
