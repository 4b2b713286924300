/*
 * Rows with spot, name, user id, win percent as an int, games played and idle count.
 */
package com.syvavex.base.ladder.model.standings.model

/** Standings rows of the "winpc" kind. */
data class ResponseTopWinsPercent(val data: List<Row>) {
    data class Row(val spot: String, val name: String, val userID: String, val winPC: Int, val nGames: Int, val idle: Int)
}
