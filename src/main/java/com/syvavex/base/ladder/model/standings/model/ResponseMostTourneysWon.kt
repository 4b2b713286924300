/*
 * Rows with spot, name, user id, tourneys won, tourney count and idle count.
 */
package com.syvavex.base.ladder.model.standings.model

/** Standings rows of the "tourneys" kind. */
data class ResponseMostTourneysWon(val data: List<Row>) {
    data class Row(val spot: String, val name: String, val userID: String, val nTourneysWon: Int, val nTourneys: Int, val idle: Int)
}
