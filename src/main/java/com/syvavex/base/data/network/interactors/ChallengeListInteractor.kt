/*
 * Requests the challenge list for the current game, sending the user and session (blank when
 * unset), each twice, along with fixed parameter values.
 */
package com.syvavex.base.data.network.interactors

import com.syvavex.base.Game
import com.syvavex.base.data.model.challenge.ChallengeList
import com.syvavex.base.data.network.ApiService
import com.syvavex.base.httpserver.HTTPClient

class ChallengeListInteractor internal constructor(private val apiService: ApiService?) :
    BaseInteractor<ChallengeList>() {

    fun getChallengeList(callback: (ChallengeList?, Throwable?) -> Unit) {

        val usr = HTTPClient.getInstance().user ?: ""
        val session = HTTPClient.getInstance().session ?: ""

        call = apiService?.getChallengeList(
            usr,
            "1",
            session,
            session,
            usr,
            "1.1",
            Game.getInstance().gameId.toString(),
            "1"
        )

        // The result arrives through BaseInteractor.enqueue as (ChallengeList, null) on success or
        // (null, error) on failure.
        super.enqueue(callback)
    }
}
