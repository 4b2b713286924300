/*
 * Asks the server whether the logged-in player may create a challenge against an opponent. It
 * sends the opponent id, game id and session details, and the answer comes through the base class
 * enqueue.
 */
package com.syvavex.base.data.network.interactors

import com.syvavex.base.Game
import com.syvavex.base.data.model.challenge.ChallengeCanCreate
import com.syvavex.base.data.network.ApiService
import com.syvavex.base.httpserver.HTTPClient

class PlayerInfoInteractor(private val apiService: ApiService?) : BaseInteractor<ChallengeCanCreate>() {

    fun canPlayerCreateChallenge(opponentID: Long, callback: (response: ChallengeCanCreate?, throwable: Throwable?) -> Unit) {
        // The user name is sent twice, in the third and sixth positions. A missing user or session
        // is sent as an empty string.
        call = apiService?.canPlayerCreateChallenge(
            opponentID.toString(),
            Game.getInstance()?.gameId.toString(),
            HTTPClient.getInstance().user ?: "",
            "1.0",
            HTTPClient.getInstance().session ?: "",
            HTTPClient.getInstance().user ?: "",
            "1.1",
            "1")
        super.enqueue(callback)
    }
}
