/*
 * Requests ladder points for a player id and points value within the current game, adding the
 * logged-in user and session from the shared HTTP client.
 */
package com.syvavex.base.data.network.interactors

import com.syvavex.base.Game
import com.syvavex.base.data.model.points.LadderPoints
import com.syvavex.base.data.network.ApiService
import com.syvavex.base.httpserver.HTTPClient

class PointsInteractor(private val apiService: ApiService?) : BaseInteractor<LadderPoints>() {

    fun getLadderPoints(uid: String, pts: String, callback: (response: LadderPoints?, throwable: Throwable?) -> Unit) {
        // User and session each appear twice, in the order user, session, session, user. A missing
        // value is sent as an empty string.
        call = apiService?.getLadderPoints(
            HTTPClient.getInstance().user ?: "",
            HTTPClient.getInstance().session ?: "",
            HTTPClient.getInstance().session ?: "",
            HTTPClient.getInstance().user ?: "",
            uid,
            pts,
            Game.getInstance().gameId.toString()
        )
        super.enqueue(callback)
    }
}
