/*
 * The labels are plain English strings, not resources, and the values are lower-case request
 * tokens; for example, MOST_WINS sends wins.
 */
package com.syvavex.base.ladder.model.standings

/**
 * The standings kinds: the label shown in the picker and the lstandings.plx "choice" value.
 */
enum class TypeStandingsEnum(val nameTypeStandings: String, val valueTypeStandings: String) {
    TOP_RANK("Top Rank", "rank"),
    MOST_WINS("Most Wins", "wins"),
    TOP_WIN_PERCENT("Top Win %", "winpc"),
    MOST_GAMES_PLAYED("Most Games Played", "games"),
    MOST_TOURNEY_GAMES_WON("Most Tourney Games Won", "trngames"),
    MOST_TOURNEYS_WON("Most Tourneys Won", "tourneys"),
    FORMER_NUMBER_ONES("Former Number Ones", "formerones"),
    LAST_MONTHLY_PRIZE_WINNERS("Last Monthly Prize Winners", "prizes")
}
