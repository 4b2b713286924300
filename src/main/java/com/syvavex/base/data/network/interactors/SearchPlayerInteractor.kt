/*
 * Searches players by name within the current game. It uses the logged-in user and session from
 * the shared HTTP client, and the results come through the base class enqueue.
 */
package com.syvavex.base.data.network.interactors

import com.syvavex.base.Game
import com.syvavex.base.data.model.search.SearchPlayerResult
import com.syvavex.base.data.network.ApiService
import com.syvavex.base.httpserver.HTTPClient

class SearchPlayerInteractor(private val apiService: ApiService?) : BaseInteractor<SearchPlayerResult>() {

    fun searchPlayers(playerName: String, callback: (response: SearchPlayerResult?, throwable: Throwable?) -> Unit) {
        // A missing user or session is sent as an empty string.
        val usr = HTTPClient.getInstance().user ?: ""
        val sid = HTTPClient.getInstance().session ?: ""

        call = apiService?.searchPlayers(Game.getInstance().gameId.toString(), playerName, usr, sid, "1")
        super.enqueue(callback)
    }

}
