/*
 * Fetches calculator player data for the current game, sending the user and session, or blank
 * strings when they are unset.
 */
package com.syvavex.base.data.network.interactors

import com.syvavex.base.Game
import com.syvavex.base.data.network.ApiService
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.ladder.model.CalculatePlayerInfo

class CalculatorPlayerInfoInteractor internal constructor(private val apiService: ApiService?) :
    BaseInteractor<CalculatePlayerInfo>() {

    fun getCalculatorPlayerInfo(callback: (CalculatePlayerInfo?, Throwable?) -> Unit) {

        // If apiService is null, call becomes null and enqueue does nothing, so the callback is
        // never invoked.
        call = apiService?.getCalculatorPlayerInfo(
            "calcdata",
            Game.getInstance().gameId.toString(),
            HTTPClient.getInstance().user ?: "",
            HTTPClient.getInstance().session ?: ""
        )

        super.enqueue(callback)
    }
}
