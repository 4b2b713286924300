/*
 * Holds one account entry parsed from JSON by Gson, with every value kept as a string.
 */
package com.syvavex.base.data.model.account

import com.google.gson.annotations.SerializedName

/**
 * SerializedName maps the three snake-case JSON keys to camel-case properties.
 */
data class Rows(
    @SerializedName("acct_stamp")
    val acctStamp: String? = null,
    @SerializedName("event_type")
    val eventType: String? = null,
    @SerializedName("event_id")
    val eventId: String? = null,
    val date: String? = null,
    val amount: String? = null,
    val time: String? = null,
    val type: String? = null,
    val description: String? = null
)
