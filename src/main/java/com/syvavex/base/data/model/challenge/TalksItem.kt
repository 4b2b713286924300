package com.syvavex.base.data.model.challenge

import com.google.gson.annotations.SerializedName

/**
 * SerializedName keeps the capitalized JSON keys for the renamed properties.
 */
data class TalksItem(
    @SerializedName("FromID") val fromID: String,
    @SerializedName("FromName") val fromName: String,
    @SerializedName("MessageText") val messageText: String,
    @SerializedName("MessageTime") val messageTime: String
)
