/*
 * Fetches standings for the current game as a raw response body, so parsing is left to whoever
 * handles the callback.
 */
package com.syvavex.base.data.network.interactors

import com.syvavex.base.Game
import com.syvavex.base.data.network.ApiService
import com.syvavex.base.httpserver.HTTPClient
import okhttp3.ResponseBody

class StandingsInteractor(private val apiService: ApiService?) : BaseInteractor<ResponseBody>() {


    /**
     * With the defaults, getStandings { r, t -> } asks for type rank and rank 1, sent as the
     * strings rank and 1. The trailing lambda works because callback is the last parameter.
     */
    fun getStandings(
        typeStanding: String = "rank",
        rankStanding: Int = 1,
        callback: (response: ResponseBody?, throwable: Throwable?) -> Unit
    ) {
        val usr = HTTPClient.getInstance().user ?: ""
        val sid = HTTPClient.getInstance().session ?: ""
        call = apiService?.getStandings(
            usr,
            sid,
            Game.getInstance().gameId.toString(),
            typeStanding,
            rankStanding.toString(),
            "1"
        )
        super.enqueue(callback)
    }
}
