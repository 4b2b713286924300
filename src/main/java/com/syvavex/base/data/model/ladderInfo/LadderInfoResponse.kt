/*
 * Gson fills these nullable fields from the JSON keys rank1, rank2, game_id, player_name1 and
 * player_name2; code has no annotation, so it maps from a key of the same name.
 */
package com.syvavex.base.data.model.ladderInfo

import com.google.gson.annotations.SerializedName

data class LadderInfoResponse (

        @SerializedName(value = "rank1")
        val rankFirst: String? = null,
        @SerializedName(value = "rank2")
        val rankSecond: String? = null,
        @SerializedName(value = "game_id")
        val gameId: String? = null,
        @SerializedName(value = "player_name1")
        val playerNameFirst: String? = null,
        @SerializedName(value = "player_name2")
        val playerNameSecond: String? = null,
        val code: Int? = null


)
