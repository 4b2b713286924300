/*
 * Wraps four tournament requests to the API service. Each one takes the user and session from the
 * shared HTTP client and passes its result or error to a callback through the inherited enqueue.
 * Every method overwrites the shared call field before enqueueing, so the field holds only the
 * most recent request.
 */
package com.syvavex.base.data.network.interactors

import com.syvavex.base.Game
import com.syvavex.base.data.model.tournament.TournamentRequest
import com.syvavex.base.data.model.tournament.TournamentResponse
import com.syvavex.base.data.network.ApiService
import com.syvavex.base.httpserver.HTTPClient

class TournamentsInteractor(private val apiService: ApiService?) :
    BaseInteractor<TournamentResponse>() {

    fun getTourneys(
        model: TournamentRequest,
        callback: (TournamentResponse?, Throwable?) -> Unit
    ) {
        // User and session are passed as they are, possibly null, unlike getTournamentResponse,
        // which substitutes empty strings.
        call = apiService?.getTourneys(
            HTTPClient.getInstance().user,
            HTTPClient.getInstance().session,
            model.`do`,
            model.gameId,
            model.acc
        )
        enqueue(callback)
    }

    fun getTimeControl(
        tid: String,
        callback: (TournamentResponse?, Throwable?) -> Unit
    ) {
        call = apiService?.getTimeControl(
            HTTPClient.getInstance().user,
            HTTPClient.getInstance().session,
            "timecontrol",
            tid
        )
        enqueue(callback)
    }

    fun launchToggleTask(
        model: TournamentRequest,
        callback: (TournamentResponse?, Throwable?) -> Unit
    ) {
        call = apiService?.launchToggleTask(
            HTTPClient.getInstance().user,
            HTTPClient.getInstance().session,
            model.`do`,
            model.tid,
            model.force
        )
        enqueue(callback)
    }

    fun getTournamentResponse(
        tid: String,
        callback: (TournamentResponse?, Throwable?) -> Unit
    ) {
        val userName = HTTPClient.getInstance().user ?: ""
        val sid = HTTPClient.getInstance().session ?: ""
        // The session and user name each go in twice, in the order user, session, session, user,
        // after the fixed action and tid.
        call = apiService?.getTournamentResponse(
            "tourneys",
            tid,
            userName,
            sid,
            sid,
            userName,
            Game.getInstance().gameId.toString()
        )

        super.enqueue(callback)
    }
}
