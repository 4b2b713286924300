/*
 * Holds the caption text for a section-heading row in the player-info list.
 */
package com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.model

data class Header(val caption: String) : Item() {
}
