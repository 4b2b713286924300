/*
 * Rows with spot, name, user id, wins, games played and idle count.
 */
package com.syvavex.base.ladder.model.standings.model

/** Standings rows of the "wins" kind. */
data class ResponseMostWins(val data: List<Row>) {
    data class Row(val spot: String, val name: String, val userID: String, val nWon: Int, val nGames: Int, val idle: Int)
}
