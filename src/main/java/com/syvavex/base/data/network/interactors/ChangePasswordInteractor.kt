/*
 * Changes the logged-in user's password, using HTTPClient's user and session.
 */
package com.syvavex.base.data.network.interactors

import com.syvavex.base.data.model.changePassword.ChangePasswordRequest
import com.syvavex.base.data.model.changePassword.ChangePasswordResponse
import com.syvavex.base.data.network.ApiService
import com.syvavex.base.httpserver.HTTPClient

class ChangePasswordInteractor(private val apiService: ApiService?) : BaseInteractor<ChangePasswordResponse>() {

    /**
     * The screen has already matched the confirmation, so the new password goes as newPassword2
     * too; a null old password is left out of the request.
     */
    fun changePassword(model: ChangePasswordRequest, callback: (ChangePasswordResponse?, Throwable?) -> Unit) {
        // The model's action is passed as is, followed by the old password and then the new one
        // twice.
        call = apiService?.changePassword(
            HTTPClient.instance.user, HTTPClient.instance.session, model.`do`,
            model.oldPassword, model.newPassword, model.newPassword
        )
        super.enqueue(callback)
    }
}
