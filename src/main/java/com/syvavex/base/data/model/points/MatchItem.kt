package com.syvavex.base.data.model.points

import com.google.gson.annotations.SerializedName

/**
 * SerializedName keeps the capitalised keys the fields are mapped from.
 */
data class MatchItem(
    @SerializedName("TransTime") var transTime: String,
    @SerializedName("Event") var event: String,
    @SerializedName("Fee") var fee: String,
    @SerializedName("PointsStamp") var pointsStamp: Int,
    @SerializedName("Points") var points: Int,
    @SerializedName("TourneyID") var tourneyID: String,
    @SerializedName("Type") var type: String,
)
