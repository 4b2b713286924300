/*
 * Holds one topic entry decoded by Gson; every value, counts and times included, stays a String,
 * so callers must parse numbers or dates themselves.
 */
package com.syvavex.base.data.model

import com.google.gson.annotations.SerializedName

/**
 * Properties without SerializedName keep their capitalized names, which Gson matches directly as
 * JSON keys.
 */
data class TopicListItem(
    val ForumID: String,
    val PosterStatus: String,
    @SerializedName("Creator") val creator: String,
    @SerializedName("Priority") val priority: String,
    @SerializedName("Message") val message: String,
    @SerializedName("CreationTime") val creationTime: String,
    @SerializedName("LastPostTime") val lastPostTime: String,
    val Opened: String,
    val PostCount: String,
    @SerializedName("ThreadID") val threadID: String,
    val UserID: String,
    @SerializedName("RepliesCount") val repliesCount: String,
    val State: String,
    @SerializedName("Topic") val topic: String
)
