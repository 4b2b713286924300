/*
 * Rows keyed by a numeric rank instead of a spot text.
 */
package com.syvavex.base.ladder.model.standings.model

/** Standings rows of the "rank" kind. */
data class ResponseTopRank(val data: List<Row>) {
    data class Row(val rank: Int, val name: String, val userID: String, val nGames: Int, val idle: Int)
}
