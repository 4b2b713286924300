/*
 * Requests the user's ticket account statement for a date range.
 */
package com.syvavex.base.data.network.interactors

import com.syvavex.base.data.model.account.AccountRequest
import com.syvavex.base.data.model.account.AccountResponse
import com.syvavex.base.data.network.ApiService
import com.syvavex.base.httpserver.HTTPClient

class AccountStatementInteractor(private val apiService: ApiService?) : BaseInteractor<AccountResponse>() {

    /**
     * The ticket statement between the request's from and to dates; a user or session left null
     * on the model is taken from HTTPClient.
     */
    fun getAccountStatement(model: AccountRequest, callback: (AccountResponse?, Throwable?) -> Unit) {
        // A user or session set on the model overrides HTTPClient's. The range goes as fy, ty, fm,
        // tm, fd, td, in that order.
        call = apiService?.getAccountStatment(
            model.usr ?: HTTPClient.instance.user, model.sid ?: HTTPClient.instance.session, "account_statement",
            model.fy, model.ty, model.fm, model.tm, model.fd, model.td
        )
        super.enqueue(callback)
    }
}
