/*
 * Sends a login request built from the request model's fields. It can run asynchronously with a
 * callback, or as a call that returns the parsed response directly. Both overloads fill the same
 * inherited call field and pass the same fourteen arguments in the same order.
 */
package com.syvavex.base.data.network.interactors

import com.syvavex.base.data.model.login.LoginRequest
import com.syvavex.base.data.model.login.LoginResponse
import com.syvavex.base.data.network.ApiService
import java.io.IOException

class LoginInteractor(private val apiService: ApiService?) : BaseInteractor<LoginResponse>() {

    fun login(
        model: LoginRequest,
        callback: (response: LoginResponse?, throwable: Throwable?) -> Unit
    ) {
        // Every argument is positional, so this order has to match the ApiService login signature
        // exactly.
        call = apiService?.login(
            model.usr,
            model.sid,
            model.password,
            model.fbtoken,
            model.twittertoken,
            model.twittersecret,
            model.googletokenid,
            model.firebasetoken,
            model.uuid,
            model.`do`,
            model.game_id,
            model.app,
            model.lang,
            model.udid
        )
        super.enqueue(callback)
    }

    /**
     * The annotation lets Java callers see the IOException this overload declares. The result
     * comes back from the base class execute instead of through a callback.
     */
    @Throws(IOException::class)
    fun login(model: LoginRequest): LoginResponse? {
        call = apiService?.login(
            model.usr,
            model.sid,
            model.password,
            model.fbtoken,
            model.twittertoken,
            model.twittersecret,
            model.googletokenid,
            model.firebasetoken,
            model.uuid,
            model.`do`,
            model.game_id,
            model.app,
            model.lang,
            model.udid
        )
        return super.execute()
    }
}
