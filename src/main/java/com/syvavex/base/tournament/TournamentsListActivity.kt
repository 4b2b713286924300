package com.syvavex.base.tournament

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ListView
import com.syvavex.base.BaseActivity
import com.syvavex.base.Game
import com.syvavex.base.data.model.tournament.TournamentRequest
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.TournamentsInteractor
import com.syvavex.base.model.Tournament

/**
 * The tournaments of the game in their pending, started and finished sections; a row opens its
 * details. The optional type (a TournamentType ordinal) goes to the server as "acc".
 */
class TournamentsListActivity : BaseActivity() {
    private val interactor = TournamentsInteractor(NetworkClient.getInstance().api)
    private lateinit var adapter: TournamentListAdapter
    private lateinit var listView: ListView
    private val handler = Handler(Looper.getMainLooper())

    // Moves the countdown of the rows on screen once a second.
    private val ticker = object : Runnable {
        override fun run() {
            for (i in 0 until listView.childCount) (listView.getChildAt(i) as? TournamentCell)?.refreshTime()
            handler.postDelayed(this, 1000)
        }
    }

    override fun isAuthorizationRequires() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = TournamentListAdapter(this)
        listView = ListView(this)
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            navigator.startTournamentDetailsActivity(adapter.getItem(position) as Tournament)
        }
        setContentView(listView)
    }

    override fun onResume() {
        super.onResume()
        val acc = if (intent.hasExtra(INTENT_PARAM_TOURNAMENT_TYPE)) intent.getIntExtra(INTENT_PARAM_TOURNAMENT_TYPE, 0).toString() else null
        interactor.getTourneys(TournamentRequest("tourneys", Game.getInstance().gameId.toString(), acc)) { response, _ ->
            if (response != null) {
                val all = listOfNotNull(response.p, response.s, response.f).flatten().map { Tournament(it) }
                adapter.setTournaments(all.sorted())
            }
        }
        handler.post(ticker)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(ticker)
    }

    companion object {
        const val INTENT_PARAM_TOURNAMENT_TYPE = "INTENT_PARAM_TOURNAMENT_TYPE"
    }
}
