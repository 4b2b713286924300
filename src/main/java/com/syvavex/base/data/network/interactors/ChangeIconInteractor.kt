/*
 * Sends the action that sets a stock face.
 */
package com.syvavex.base.data.network.interactors

import com.syvavex.base.data.model.changeLogin.ChangeLoginRequest
import com.syvavex.base.data.model.changeLogin.ChangeLoginResponse
import com.syvavex.base.data.network.ApiService

class ChangeIconInteractor(private val apiService: ApiService?) : BaseInteractor<ChangeLoginResponse>() {

    /**
     * Sets the stock face model.id (numbered from 1).
     */
    fun changeIcon(model: ChangeLoginRequest, callback: (ChangeLoginResponse?, Throwable?) -> Unit) {
        // User and session come from the model, not from HTTPClient, so the caller decides what is
        // sent.
        call = apiService?.changeIcon(model.usr, model.sid, model.`do`, model.id)
        super.enqueue(callback)
    }
}
