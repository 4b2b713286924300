/*
 * Completes a full sign-up with personal details, and checks a postal code against a state.
 */
package com.syvavex.base.data.network.interactors

import com.syvavex.base.data.model.fullSignUp.FullSignUpRequest
import com.syvavex.base.data.model.fullSignUp.FullSignUpResponse
import com.syvavex.base.data.network.ApiService

class FullSignUpInteractor(private val apiService: ApiService?) : BaseInteractor<FullSignUpResponse>() {

    fun setFullRegistration(model: FullSignUpRequest, callback: (FullSignUpResponse?, Throwable?) -> Unit) {
        // Every field, including the user, session and sign-up uid, comes from the model in the
        // api's order.
        call = apiService?.setFullRegistration(
            model.usr, model.sid, model.firstName, model.lastName, model.birthYear, model.gender,
            model.countryCode, model.us_state, model.postalCode, model.signUpContest, model.signupUid
        )
        super.enqueue(callback)
    }

    fun checkZip(zip: String, state: String, action: String, callback: (FullSignUpResponse?, Throwable?) -> Unit) {
        // Arguments go in zip, state, action order.
        call = apiService?.checkZip(zip, state, action)
        super.enqueue(callback)
    }
}
