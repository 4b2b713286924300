/*
 * Holds one player from a search result for Gson; GameID maps by its own field name.
 */
package com.syvavex.base.data.model.search

import com.google.gson.annotations.SerializedName

data class SearchPlayer(
    var GameID: String,
    @SerializedName("UserID") var userID: String,
    @SerializedName("Usr") var usr:String,
)
