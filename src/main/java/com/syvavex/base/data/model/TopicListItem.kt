package com.syvavex.base.data.model

/**
 * Every field is a non-null String, so numeric values such as PostCount and RepliesCount must be
 * parsed by callers before any arithmetic.
 */
data class TopicListItem(
    val ForumID: String,
    val PosterStatus: String,
    val Creator: String,
    val Priority: String,
    val Message: String,
    val CreationTime: String,
    val LastPostTime: String,
    val Opened: String,
    val PostCount: String,
    val ThreadID: String,
    val UserID: String,
    val RepliesCount: String,
    val State: String,
    val Topic: String
)
