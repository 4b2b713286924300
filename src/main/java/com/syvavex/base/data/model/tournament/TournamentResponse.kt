/*
 * Holds a tournament reply whose three TournamentData lists Gson maps from the uppercase keys P, S
 * and F.
 */
package com.syvavex.base.data.model.tournament

import com.syvavex.base.model.Tournament
import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so a list the reply omits arrives as null rather than empty.
 */
data class TournamentResponse(
    @SerializedName("P")
    val p: List<TournamentData>? = null,
    @SerializedName("S")
    val s:List<TournamentData>? = null,
    @SerializedName("F")
    val f: List<TournamentData>? = null,
    val gameId: String? = null,
    val acc: String? = null,
    val code: Int? = null,
    val tc: List<String>? = null,
    val tourney: Tournament? = null
)
