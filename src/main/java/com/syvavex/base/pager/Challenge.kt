/*
 * Describes an incoming challenge, with fields mapped from JSON keys through Gson. It is
 * Serializable so lists of it can travel as intent extras.
 */
package com.syvavex.base.pager

import com.syvavex.base.Game
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Challenge(
	val id: String? = null,
	@SerializedName("GameID") val gameID: Int? = null,
	@SerializedName("IssuerName") val issuerName: String? = null,
	@SerializedName("ChallengeID") val challengeID: String? = null
) : Serializable {
	/**
	 * Compares with the running game's id on every read; a null gameID never matches.
	 */
	val isRelatedToCurrentGame: Boolean
		get() {
			val gameId = Game.getInstance().gameId
			return gameId == gameID
		}
}
