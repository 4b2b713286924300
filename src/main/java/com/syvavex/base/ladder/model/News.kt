/*
 * One ladder hall news entry: its time text and the news text.
 */
package com.syvavex.base.ladder.model

data class News(
    val newsTime: String,
    val news: String
)
