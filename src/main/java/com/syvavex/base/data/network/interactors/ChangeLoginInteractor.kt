/*
 * Submits a login change built from a ChangeLoginRequest through ApiService.
 */
package com.syvavex.base.data.network.interactors

import com.syvavex.base.data.model.changeLogin.ChangeLoginRequest
import com.syvavex.base.data.model.changeLogin.ChangeLoginResponse
import com.syvavex.base.data.network.ApiService

class ChangeLoginInteractor internal constructor(private val apiService: ApiService?) : BaseInteractor<ChangeLoginResponse>() {

    fun changeLogin(model: ChangeLoginRequest, callback: (ChangeLoginResponse?, Throwable?) -> Unit) {

        call = apiService?.changeLogin(
            model.usr,
            model.sid,
            model.`do`,
            model.newLogin ?: return
        )

        super.enqueue(callback)
    }
}
