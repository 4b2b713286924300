/*
 * Fetches the game configuration for the running app, identified by its package name. The request
 * is stored in the inherited call field before the callback goes to the base class enqueue.
 */
package com.syvavex.base.data.network.interactors

import com.syvavex.base.BaseApplication
import com.syvavex.base.data.model.GameConfigResponse
import com.syvavex.base.data.network.ApiService

class GameConfigInteractor(private val apiService: ApiService?) :
    BaseInteractor<GameConfigResponse>() {

    fun updateGameConfig(callback: (response: GameConfigResponse?, throwable: Throwable?) -> Unit) {
        call = apiService?.getGameConfig(
            "1",
            BaseApplication.instance.packageName,
            "conf"
        )
        super.enqueue(callback)
    }
}
