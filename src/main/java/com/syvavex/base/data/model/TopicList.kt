/*
 * Pairs name and cantpost strings with threads, a TopicListItem list that may be null.
 */
package com.syvavex.base.data.model

data class TopicList(
    val name: String,
    val cantpost: String,
    val threads: List<TopicListItem>?,
)
