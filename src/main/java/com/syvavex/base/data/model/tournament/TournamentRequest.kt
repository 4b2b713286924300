/*
 * Describes a tournament request in which only `do` must be given and the rest default to null.
 */
package com.syvavex.base.data.model.tournament

data class TournamentRequest(
    val `do`: String,
    val gameId: String? = null,
    val acc: String? = null,
    val tid: String? = null,
    val force: String? = null
)
