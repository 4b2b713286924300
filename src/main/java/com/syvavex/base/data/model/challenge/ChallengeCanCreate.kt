/*
 * Pairs a nullable integer canchallenge value with a nullable message string.
 */
package com.syvavex.base.data.model.challenge

data class ChallengeCanCreate(
    val canchallenge: Int?,
    val message: String?
)
