/*
 * Describes one forum post, with every value held as a string; annotated properties map
 * capitalized keys such as Subject, PostTime and Poster to lowercase property names.
 */
package com.syvavex.base.data.model

import com.google.gson.annotations.SerializedName

data class ReplyListItem(
    val PostID: String,
    val State: String,
    @SerializedName("Subject") val subject: String,
    val ThreadID: String,
    @SerializedName("PostTime") val postTime: String,
    @SerializedName("Message") val message: String,
    val Opened: String,
    @SerializedName("Poster") val poster: String,
    @SerializedName("Priority") val priority: String,
    val MODERATOR: String,
    val UserID: String,
)
