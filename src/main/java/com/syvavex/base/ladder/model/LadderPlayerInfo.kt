package com.syvavex.base.ladder.model

import java.io.Serializable

/**
 * A player's ladder record from playerinfo.plx; ladderPlayer is 1 for a ladder player and null
 * otherwise, when only the name, country and id are sent.
 */
data class LadderPlayerInfo(
    val ladderPlayer: Int?,
    val country: String?,
    val ccode: String?,
    val name: String?,
    val userID: String?,
    val rank: Int?,
    val lPoints: Int?,
    val nGames: Int?,
    val nWon: Int?,
    val winPercent: Int?,
    val streak: Int?,
    val bestStreak: Int?,
    val bestRank: Int?,
    val idle: Int?,
    val weekWon: Int?,
    val weekLost: Int?,
    val monthWon: Int?,
    val monthLost: Int?,
    val nTourneys: Int?,
    val nTourneysWon: Int?,
    val nTrnGames: Int?,
    val nTrnGamesWon: Int?,
    val weekgames: List<WeekGame>
) : Serializable {
    /** One ladder game of the last week. */
    data class WeekGame(
        val reportTime: String?,
        val opponent: String?,
        val myResult: String?,
        val myRank: String?,
        val theirRank: Int?,
        val oppID: String?
    ) : Serializable
}
