/*
 * Parsed calculator data: a rank plus a list of records whose game counts arrive as doubles.
 */
package com.syvavex.base.ladder.model

/**
 * The calculators' data (api.plx do=calcdata): the ladder rank and the player's game record.
 */
data class CalculatePlayerInfo(
    val rank: Int,
    val data: List<Data>
) {
    data class Data(
        val nGames: Double,
        val nWon: Double,
        val nLost: Double,
        val nDraw: Double,
        val avgOppRating: Int,
        val rating: Int
    )
}
