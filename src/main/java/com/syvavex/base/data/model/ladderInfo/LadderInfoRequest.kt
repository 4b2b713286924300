/*
 * Carries a required `do` string and three optional strings that default to null.
 */
package com.syvavex.base.data.model.ladderInfo

data class LadderInfoRequest (

        val `do`: String,
        val gameId: String? = null,
        val playerNameFirst: String? = null,
        val playerNameSecond: String? = null

)
