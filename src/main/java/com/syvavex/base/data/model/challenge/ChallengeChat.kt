/*
 * Holds a challenge chat: its TalksItem messages plus several non-null string fields.
 */
package com.syvavex.base.data.model.challenge

data class ChallengeChat(
    val expirationtime: String,
    val meettime: String,
    val canwithdraw: String,
    val statelong: String,
    val talks: List<TalksItem>,
    val canwrite: String
)
