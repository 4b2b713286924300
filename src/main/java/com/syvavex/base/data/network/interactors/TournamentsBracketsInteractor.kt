/*
 * Fetches one tournament's bracket data as a raw body, built from the client's user, session and
 * game id, then run through the inherited enqueue.
 */
package com.syvavex.base.data.network.interactors

import com.syvavex.base.Game
import com.syvavex.base.data.network.ApiService
import com.syvavex.base.httpserver.HTTPClient
import okhttp3.ResponseBody

class TournamentsBracketsInteractor(
    private val apiService: ApiService?
) : BaseInteractor<ResponseBody>() {
    fun getTournamentBrackets(
        tid: String,
        callback: (ResponseBody?, Throwable?) -> Unit
    ) {
        // A missing user or session is sent as an empty string rather than null.
        val userName = HTTPClient.getInstance().user ?: ""
        val sid = HTTPClient.getInstance().session ?: ""
        call = apiService?.getTournamentBrackets(
            "tourney_brackets",
            tid,
            userName,
            sid,
            Game.getInstance().gameId.toString()
        )
        super.enqueue(callback)
    }
}
