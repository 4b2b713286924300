package com.syvavex.base.data.model.challenge

/**
 * No SerializedName is used here, so renaming any property breaks mapping from the JSON keys.
 */
data class TalksItem(
    val FromID: String,
    val FromName: String,
    val MessageText: String,
    val MessageTime: String
)
