/*
 * Holds a code, mode and game id, each nullable and defaulting to null.
 */
package com.syvavex.base.data.model.mode

data class ModeResponse(
    val code: String? = null,
    val mode: String? = null,
    val game_id: String? = null
)
