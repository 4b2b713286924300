package com.syvavex.base.data.model.challenge

import com.google.gson.annotations.SerializedName

import android.graphics.Bitmap

/**
 * SerializedName keeps the capitalized JSON keys. Avatar is a var so it can be set after
 * parsing.
 */
data class ChallengeListItem(
    @SerializedName("Issuer") val issuer: String,         // <<<< לא אמור להיות ריק
    @SerializedName("IssuerName") val issuerName: String,
    @SerializedName("ExpirationTime") val expirationTime: String,
    @SerializedName("State") val state: String,
    @SerializedName("RecipientName") val recipientName: String,
    @Transient var avatar: Bitmap?,        // לא חובה!
    @SerializedName("ChallengeID") val challengeID: String     // <<<< לא אמור להיות ריק
)
