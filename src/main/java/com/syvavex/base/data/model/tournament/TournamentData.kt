package com.syvavex.base.data.model.tournament

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

/**
 * One tournament of the tourneys list (the P, S and F lists), in the server's capitalised keys;
 * status is "P", "S" or "F".
 */
data class TournamentData(
    @SerializedName("StartTime") val startTime: String? = null,
    @SerializedName("FinishTime") val finishTime: String? = null,
    @SerializedName("Name") val name: String? = null,
    @SerializedName("MobileName") val mobileName: String? = null,
    @SerializedName("Description") val description: String? = null,
    @SerializedName("TimeControl") val timeControl: String? = null,
    @SerializedName("Status") val status: String? = null,
    @SerializedName("PairingType") val pairingType: Int? = null,
    @SerializedName("Director") val director: Long? = null,
    @SerializedName("DirectorName") val directorName: String? = null,
    @SerializedName("TourneyID") val tourneyID: Long? = null,
    @SerializedName("EntryFee") val entryFee: Int? = null,
    @SerializedName("ExtraBonus") val extraBonus: BigDecimal? = null,
    @SerializedName("FirstPrizeAmt") val firstPrizeAmt: BigDecimal? = null,
    @SerializedName("SecondPrizeAmt") val secondPrizeAmt: BigDecimal? = null,
    @SerializedName("Host") val host: String? = null,
    @SerializedName("Port") val port: Int? = null
)
