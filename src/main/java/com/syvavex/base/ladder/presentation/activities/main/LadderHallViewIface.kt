/*
 * What the ladder hall screen shows: the ladder, its time text, errors and a progress dialog.
 */
package com.syvavex.base.ladder.presentation.activities.main

import com.syvavex.base.ladder.model.Ladder

interface LadderHallViewIface {
    fun showLadderTable(ladder: Ladder)
    fun showLadderTime(ladderTime: String)
    fun showError(message: String)
    fun showProgressDialog(show: Boolean)
}
