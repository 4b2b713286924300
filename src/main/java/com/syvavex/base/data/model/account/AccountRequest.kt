/*
 * Bundles six required strings with user and session defaults read from the HTTPClient singleton
 * at each construction.
 */
package com.syvavex.base.data.model.account

import com.syvavex.base.httpserver.HTTPClient

data class AccountRequest(
    val usr:String? = HTTPClient.getInstance().user,
    val sid:String? = HTTPClient.getInstance().session,
    val fy: String,
    val ty: String,
    val fm: String,
    val tm: String,
    val fd: String,
    val td: String
)
