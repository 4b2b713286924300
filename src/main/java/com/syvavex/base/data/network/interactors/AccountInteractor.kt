/*
 * Requests the current user's account info through the api's account action.
 */
package com.syvavex.base.data.network.interactors

import com.syvavex.base.data.model.account.AccountInfo
import com.syvavex.base.data.network.ApiService
import com.syvavex.base.httpserver.HTTPClient

class AccountInteractor(private val apiService: ApiService?) : BaseInteractor<AccountInfo>() {

    /**
     * Fetches the account of the current user and session.
     */
    fun getAccount(callback: (AccountInfo?, Throwable?) -> Unit) {
        // User and session are read from HTTPClient when this is called, so the login must already
        // be done.
        call = apiService?.getAccount(HTTPClient.instance.user, HTTPClient.instance.session, "account")
        super.enqueue(callback)
    }
}
