package com.syvavex.base.data.model.points

/**
 * Field names keep their capitalised form, matching the keys they are mapped from.
 */
data class MatchItem(
    var TransTime: String,
    var Event: String,
    var Fee: String,
    var PointsStamp: Int,
    var Points: Int,
    var TourneyID: String,
    var Type: String,
)
