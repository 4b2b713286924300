package com.syvavex.base.data.model.search

/**
 * Players is a MutableList, so the result list can be changed in place.
 */
data class SearchPlayerResult(
    val Players : MutableList<SearchPlayer>,
)
