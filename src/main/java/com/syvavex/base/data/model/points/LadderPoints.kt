/*
 * A user's points total, stored as text, with its MatchItem statement entries.
 */
package com.syvavex.base.data.model.points

data class LadderPoints(
    var Usr: String,
    var points: String,
    var statement: List<MatchItem>,
)
