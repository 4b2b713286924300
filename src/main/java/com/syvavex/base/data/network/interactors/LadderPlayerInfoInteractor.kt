/*
 * Loads a player's ladder record for this game, either by uid or for the current user.
 */
package com.syvavex.base.data.network.interactors

import com.syvavex.base.Game
import com.syvavex.base.data.network.ApiService
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.ladder.model.LadderPlayerInfo

class LadderPlayerInfoInteractor(private val apiService: ApiService?) : BaseInteractor<LadderPlayerInfo>() {

    fun getLadderPlayerInfo(uid: String, callback: (LadderPlayerInfo?, Throwable?) -> Unit) {
        // Sends "1", the game id from Game and the uid, all as text.
        call = apiService?.getLadderPlayerInfo("1", Game.getInstance().gameId.toString(), uid)
        super.enqueue(callback)
    }

    /** The current user's record. */
    fun getLadderPlayerInfo(callback: (LadderPlayerInfo?, Throwable?) -> Unit) {
        // Uses HTTPClient's numeric user id, as text, for the uid.
        getLadderPlayerInfo(HTTPClient.getInstance().userId.toString(), callback)
    }
}
