/*
 * Rows with spot, name, user id and a report time text.
 */
package com.syvavex.base.ladder.model.standings.model

/** Standings rows of the "formerones" kind. */
data class ResponseFormerNumberOnes(val data: List<Row>) {
    data class Row(val spot: String, val name: String, val userID: String, val reportTime: String)
}
