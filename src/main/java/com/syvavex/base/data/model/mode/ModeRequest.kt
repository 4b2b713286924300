/*
 * Carries a required action plus login and game identifiers.
 */
package com.syvavex.base.data.model.mode

import com.syvavex.base.Game
import com.syvavex.base.httpserver.HTTPClient

/**
 * Defaults read the shared singletons when each instance is constructed.
 */
data class ModeRequest(
    val usr: String? = HTTPClient.getInstance().user,
    val sid: String? =HTTPClient.getInstance().session,
    val `do`: String,
    val game_id: String = Game.getInstance().getGameId().toString()
)
