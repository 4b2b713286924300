/*
 * Asks the server to send a code to an email address.
 */
package com.syvavex.base.data.network.interactors

import com.syvavex.base.data.model.SendCodeResponce
import com.syvavex.base.data.network.ApiService
import com.syvavex.base.httpserver.HTTPClient

class SendCodeInteractor(private val apiService: ApiService?) : BaseInteractor<SendCodeResponce>() {

    /**
     * Sends the code to the email for the current user and session.
     */
    fun resendCode(action: String, email: String, callback: (SendCodeResponce?, Throwable?) -> Unit) {
        // The action and address come first, then HTTPClient's user and session, read when this is
        // called.
        call = apiService?.resendCode(action, email, HTTPClient.instance.user, HTTPClient.instance.session)
        super.enqueue(callback)
    }
}
