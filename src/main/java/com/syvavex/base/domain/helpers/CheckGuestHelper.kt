/*
 * Connects a BaseGameActivity to guest-player checks. Once registered with GotWinnerHelper, it
 * receives end-of-game notices, lets GuestPlayerManager decide, and can move the player out of the
 * table and back to login. Calls to registerListener and unregisterListener should be paired.
 */
package com.syvavex.base.domain.helpers

import com.syvavex.base.domain.managers.GuestPlayerManager
import com.syvavex.base.game.BaseGameActivity
import com.syvavex.base.ui.dialogs.DialogHelper

class CheckGuestHelper(private val activity: BaseGameActivity) : GuestTheEndGameListener {

    private val guestManager = GuestPlayerManager(activity)

    override fun guestTheEndGame() {
        // outTheGame runs only if the manager calls the callback.
        guestManager.checkGuestPlayer { outTheGame() }
    }

    fun testShowNeedRegistrGuestDialog(){
        DialogHelper(activity).showNeedRegistrGuestDialog { outTheGame() }
    }

    /**
     * The player leaves the table and the exit dialog state is closed before switching to login.
     * The TCP disconnect is skipped when tcpClient is null.
     */
    private fun outTheGame() {
        activity.leaveTable(false)
        activity.state.onExitDialogDisapper(true)
        activity.switchToLogin()
        activity.connectManager.tcpClient?.disconnect()
    }

    fun onChatButtonClick(
        tid: Int,
        action: String,
        callback: (() -> Unit)? = null,
    ) {
        // The table id is passed as value together with the action name, and the callback is
        // optional.
        guestManager.launchCheckGuestAndBlockAction(
            value = tid,
            action = action,
            callback = callback
        )
    }

    fun unregisterListener() {
        GotWinnerHelper.getInstance().unregisterOnGuestTheEndGameListeners(this)
    }

    fun registerListener() {
        GotWinnerHelper.getInstance().registerOnGuestTheEndGameListeners(this)
    }

}
