/*
 * Maps the should_send_logs key to shouldSendLogs, kept as a string.
 */
package com.syvavex.base.data.model

import com.google.gson.annotations.SerializedName

data class GameConfigResponse(
    val code: Int? = 0,
    @SerializedName("should_send_logs")
    val shouldSendLogs: String? = null,
)
