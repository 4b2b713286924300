/*
 * The ranges run in steps of 500 from 500 to 5000; nameRank is the label shown and valueRank the
 * number sent.
 */
package com.syvavex.base.ladder.model.standings

/**
 * Rank ranges of the standings; valueRank is the lstandings.plx "start" value, the range's last
 * rank.
 */
enum class RankEnum(val nameRank: String, val valueRank: Int) {
    TOP_500("Top 500", 500),
    TOP_1000("Top 1000", 1000),
    TOP_1500("Top 1500", 1500),
    TOP_2000("Top 2000", 2000),
    TOP_2500("Top 2500", 2500),
    TOP_3000("Top 3000", 3000),
    TOP_3500("Top 3500", 3500),
    TOP_4000("Top 4000", 4000),
    TOP_4500("Top 4500", 4500),
    TOP_5000("Top 5000", 5000)
}
