package com.syvavex.base.model

/** Filter for the tournaments list, passed by ordinal. */
enum class TournamentType {
    CRIBBAGE_REGULAR
}
