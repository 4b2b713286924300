/*
 * Describes a login reply that Gson decodes from JSON, with SerializedName mapping the snake_case
 * and capitalized keys onto camelCase properties.
 */
package com.syvavex.base.data.model.login

import com.syvavex.base.pager.Pager
import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable and defaults to null, so a key missing from the JSON leaves its
 * property null rather than failing, and callers must null-check each field before use.
 */
data class LoginResponse(
    val code: Int? = null,
    val usr: String? = null,
    val session: String? = null,
    @SerializedName("google_play")
    val google_play: String? = null,
    val descr: String? = null,
    val disturb: String? = null,
    val status: Long? = null,
    @SerializedName("AdvLevel")
    val advLevel: Int? = null,
    val stop: String? = null,
    val isGuestPlayer: Int? = null,
    @SerializedName("user_id")
    val userId: String? = null,
    @SerializedName("acct_value")
    val acctValue: Float? = null,
    val bonus: String? = null,
    @SerializedName("Mail_Verified")
    val mailVerified: String? = null,
    @SerializedName("Phone_Verified")
    val phoneVerified: String? = null,
    val host: String? = null,
    val port: String? = null,
    val tries: Int? = null,
    val pager: Pager? = null,
    @SerializedName("sign_needed")
    val signNeeded: Int? = null
)
