package com.syvavex.base.ladder.model

/**
 * A top player of the ladder hall; avatar is the picture's URL.
 */
data class Player(
    val rank: Int,
    val usr: String,
    val avatar: String?,
    val userID: String
)
