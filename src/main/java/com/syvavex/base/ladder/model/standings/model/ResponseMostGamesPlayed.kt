/*
 * Rows with spot, name, user id, games played and idle count.
 */
package com.syvavex.base.ladder.model.standings.model

/** Standings rows of the "games" kind. */
data class ResponseMostGamesPlayed(val data: List<Row>) {
    data class Row(val spot: String, val name: String, val userID: String, val nGames: Int, val idle: Int)
}
