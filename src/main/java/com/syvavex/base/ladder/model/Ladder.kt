package com.syvavex.base.ladder.model

/**
 * The ladder hall answer of ladder.plx: top 20 in two halves, pending tourneys, news and the server
 * clock.
 */
data class Ladder(
    val top1_10: List<Player>,
    val top11_20: List<Player>,
    val tourneys: List<Tourneys>,
    val news: List<News>,
    val nextMonth: String,
    val server_time: String?
)
