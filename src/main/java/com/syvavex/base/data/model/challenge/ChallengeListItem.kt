package com.syvavex.base.data.model.challenge

import android.graphics.Bitmap

/**
 * The capitalized names must match the JSON keys exactly. Avatar is a var so it can be set after
 * parsing.
 */
data class ChallengeListItem(
    val Issuer: String,         // <<<< לא אמור להיות ריק
    val IssuerName: String,
    val ExpirationTime: String,
    val State: String,
    val RecipientName: String,
    var avatar: Bitmap?,        // לא חובה!
    val ChallengeID: String     // <<<< לא אמור להיות ריק
)
