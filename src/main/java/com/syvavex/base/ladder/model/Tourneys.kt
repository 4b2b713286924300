/*
 * Holds one tournament's record as an immutable Kotlin data class, with no behaviour beyond the
 * equality, hashing, copy and string members that the data class generates.
 */
package com.syvavex.base.ladder.model

import java.math.BigDecimal

/**
 * Every property is non-null and has no default, so a caller must supply all of them when
 * constructing; equals, hashCode and copy cover every field. The bonus and the first and second
 * prize amounts are BigDecimal. The third and fourth prize amounts, the times, the rounds and the
 * played count are plain strings.
 */
data class Tourneys(
        val Comment: String,
        val Creator: String,
        val ConsPrize: String,
        val Date: String,
        val DirectorName: String,
        val Description: String,
        val Director: Long,
        val ExtraBonus: BigDecimal,
        val EntryFee: Int,
        val FirstPrizeID: String,
        val FinishTime: String,
        val FirstPrizeAmt: BigDecimal,
        val FourthPrizeID: String,
        val FourthPrizeAmt: String,
        val GameID: Int,
        val Name: String,
        val NumPlayed: String,
        val NumPrizes: Int,
        val PairingType: String,
        val Partner: String,
        val RoomName: String,
        val Rounds: String,
        val SecondPrizeID: String,
        val SecondPrizeAmt: BigDecimal,
        val StartTime: String,
        val Status: String,
        val TimeControl: String,
        val ThirdPrizeAmt: String,
        val ThirdPrizeID: String,
        val Time: String,
        val TourneyID: Long,
        val TrnType: Int,
        val utime: String
) {
}
