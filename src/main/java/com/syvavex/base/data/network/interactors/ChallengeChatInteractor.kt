/*
 * Fetches one challenge's data by its id for the logged-in user.
 */
package com.syvavex.base.data.network.interactors

import com.syvavex.base.data.model.challenge.ChallengeChat
import com.syvavex.base.data.network.ApiService
import com.syvavex.base.httpserver.HTTPClient

class ChallengeChatInteractor(private val apiService: ApiService?) : BaseInteractor<ChallengeChat>() {

    /** A challenge's times, state and talks. */
    fun getChallengeInfo(chid: Long, callback: (ChallengeChat?, Throwable?) -> Unit) {
        // A missing user or session is sent as an empty string, and the id travels as decimal
        // text.
        call = apiService?.getChallengeInfo(
            chid.toString(),
            HTTPClient.getInstance().user ?: "",
            HTTPClient.getInstance().session ?: "",
            "1"
        )
        super.enqueue(callback)
    }
}
