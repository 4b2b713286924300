/*
 * Rows with spot, name, user id, tourney games played and won, tourney count and idle count.
 */
package com.syvavex.base.ladder.model.standings.model

/** Standings rows of the "trngames" kind. */
data class ResponseMostTourneyGamesWon(val data: List<Row>) {
    data class Row(val spot: String, val name: String, val userID: String, val nTrnGames: Int, val nTrnGamesWon: Int, val nTourneys: Int, val idle: Int)
}
