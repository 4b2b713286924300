package com.syvavex.base.data.model.search

/**
 * Properties are var, so a player's fields can be changed after construction.
 */
data class SearchPlayer(
    var GameID: String,
    var UserID: String,
    var Usr:String,
)
