/*
 * Saves the user's real first and last name.
 */
package com.syvavex.base.data.network.interactors

import com.syvavex.base.data.model.changeName.ChangeNameRequest
import com.syvavex.base.data.model.changeName.ChangeNameResponse
import com.syvavex.base.data.network.ApiService
import com.syvavex.base.httpserver.HTTPClient

class ChangeNameInteractor(private val apiService: ApiService?) : BaseInteractor<ChangeNameResponse>() {

    fun changeName(model: ChangeNameRequest, callback: (ChangeNameResponse?, Throwable?) -> Unit) {
        // Only the model's action and names are used, last name before first; user and session
        // always come from HTTPClient.
        call = apiService?.changeName(HTTPClient.instance.user, HTTPClient.instance.session, model.`do`, model.lastname, model.firstname)
        super.enqueue(callback)
    }
}
