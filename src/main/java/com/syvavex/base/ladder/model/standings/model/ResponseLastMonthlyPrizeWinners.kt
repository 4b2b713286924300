/*
 * Rows with spot, name, user id and the prize time text.
 */
package com.syvavex.base.ladder.model.standings.model

/** Standings rows of the "prizes" kind. */
data class ResponseLastMonthlyPrizeWinners(val data: List<Row>) {
    data class Row(val spot: String, val name: String, val userID: String, val prizeTime: String)
}
