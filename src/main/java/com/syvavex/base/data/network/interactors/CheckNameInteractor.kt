/*
 * Asks whether a login name is free.
 */
package com.syvavex.base.data.network.interactors

import com.syvavex.base.data.model.checkName.CheckNameRequest
import com.syvavex.base.data.model.checkName.CheckNameResponse
import com.syvavex.base.data.network.ApiService

class CheckNameInteractor(private val apiService: ApiService?) : BaseInteractor<CheckNameResponse>() {

    fun checkAvailableName(model: CheckNameRequest, callback: (CheckNameResponse?, Throwable?) -> Unit) {
        // Sends only the action and the name, with no user or session, so it can run before any
        // login exists.
        call = apiService?.checkAvailableName(model.`do`, model.name)
        super.enqueue(callback)
    }
}
