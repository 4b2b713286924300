/*
 * Rows with spot, name, user id, best streak, games played and idle count.
 */
package com.syvavex.base.ladder.model.standings.model

/** Standings rows of the "streak" kind. */
data class ResponseBestStreaks(val data: List<Row>) {
    data class Row(val spot: String, val name: String, val userID: String, val bestStreak: Int, val nGames: Int, val idle: Int)
}
