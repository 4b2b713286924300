/*
 * Pairs a TopicListItem thread with name, cantpost and posts, a list that may be null.
 */
package com.syvavex.base.data.model

data class ReplyList(
    val thread: TopicListItem,
    val name: String,
    val cantpost: String,
    val posts: List<ReplyListItem>?,
)
