/*
 * One last-game row, or a heading row for that block when isHeader is true.
 */
package com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.model

data class LastResultItem(val text: String?, val oppId: String?, val isHeader: Boolean = false) : Item() {
}
