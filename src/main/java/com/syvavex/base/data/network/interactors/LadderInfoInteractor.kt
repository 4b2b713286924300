/*
 * Requests ladder rank information comparing two player names for a game. It sends the logged-in
 * user and session from the shared HTTP client along with the request model's fields, and delivers
 * the result through the base class enqueue.
 */
package com.syvavex.base.data.network.interactors

import com.syvavex.base.data.model.ladderInfo.LadderInfoRequest
import com.syvavex.base.data.model.ladderInfo.LadderInfoResponse
import com.syvavex.base.data.network.ApiService
import com.syvavex.base.httpserver.HTTPClient

class LadderInfoInteractor(private val apiService: ApiService?) : BaseInteractor<LadderInfoResponse>() {

    fun getLadderRank2(
        model: LadderInfoRequest,
        callback: (response: LadderInfoResponse?, throwable: Throwable?) -> Unit
    ) {
        call = apiService?.getLadderRank2(
            HTTPClient.getInstance().user,
            HTTPClient.getInstance().session,
            model.`do`,
            model.gameId,
            model.playerNameFirst,
            model.playerNameSecond
        )
        super.enqueue(callback)
    }
}
