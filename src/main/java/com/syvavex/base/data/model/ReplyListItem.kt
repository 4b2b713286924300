package com.syvavex.base.data.model

/**
 * Every field is a non-null String, including IDs and times. A field missing from the JSON can
 * still end up null at runtime through Gson.
 */
data class ReplyListItem(
    val PostID: String,
    val State: String,
    val Subject: String,
    val ThreadID: String,
    val PostTime: String,
    val Message: String,
    val Opened: String,
    val Poster: String,
    val Priority: String,
    val MODERATOR: String,
    val UserID: String,
)
