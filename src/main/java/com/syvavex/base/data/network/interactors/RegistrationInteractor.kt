/*
 * Creates an account by email or by phone, and attaches a phone to an existing session.
 */
package com.syvavex.base.data.network.interactors

import com.syvavex.base.data.model.registration.RegistrationRequest
import com.syvavex.base.data.model.registration.RegistrationResponse
import com.syvavex.base.data.network.ApiService

class RegistrationInteractor(private val apiService: ApiService?) : BaseInteractor<RegistrationResponse>() {

    /**
     * Registers by email when the request has one, else by phone.
     */
    fun registration(model: RegistrationRequest, callback: (RegistrationResponse?, Throwable?) -> Unit) {
        // Any non-null email, even an empty one, picks the email route. Otherwise the phone route
        // is taken, whether or not a phone is set.
        call = if (model.email != null) {
            apiService?.registrationWithEmail(model.command, model.email, model.userName, model.passwd)
        } else {
            apiService?.registrationWithPhone(model.command, model.phone, model.userName, model.passwd)
        }
        super.enqueue(callback)
    }

    fun setPhoneTask(model: RegistrationRequest, callback: (RegistrationResponse?, Throwable?) -> Unit) {
        // The model's own user, session and uid are sent here, not HTTPClient's.
        call = apiService?.setPhoneTask(model.usr, model.session, model.command, model.phone, model.uid)
        super.enqueue(callback)
    }
}
