package com.syvavex.base.data.model.search

import com.google.gson.annotations.SerializedName

/**
 * players is a MutableList, so the result list can be changed in place.
 */
data class SearchPlayerResult(
    @SerializedName("Players") val players : MutableList<SearchPlayer>,
)
