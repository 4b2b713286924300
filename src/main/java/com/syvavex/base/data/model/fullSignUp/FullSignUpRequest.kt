/*
 * Holds sign-up fields; among the fields without defaults, only birthYear and postalCode accept
 * null.
 */
package com.syvavex.base.data.model.fullSignUp

import com.syvavex.base.httpserver.HTTPClient

class FullSignUpRequest(
    val usr: String? = HTTPClient.getInstance().user,
    val sid: String? = HTTPClient.getInstance().session,
    var firstName: String,
    var lastName: String,
    val birthYear: String?,
    val gender: String,
    val countryCode: String,
    val us_state: String,
    val postalCode: String?,
    val signUpContest: String,
    val signupUid: String
)
