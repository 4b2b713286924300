/*
 * Turns the server's WIN and WIN2 results into the winner's dialog, sound and rate prompt, and
 * counts the games a guest finishes. Both results go through gotWin2, which acts only for the
 * table where the current player is playing. Registered listeners are told once a guest has played
 * enough games.
 */
package com.syvavex.base.domain.helpers

import com.syvavex.base.BaseApplication
import com.syvavex.base.Messenger
import com.syvavex.base.R
import com.syvavex.base.SoundEngine
import com.syvavex.base.data.preferences.UserPreference
import com.syvavex.base.domain.managers.GuestPlayerManager
import com.syvavex.base.domain.managers.RateManager
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.misc.DataProvider
import com.syvavex.base.model.BaseTable
import com.syvavex.base.model.Player
import com.syvavex.base.ui.message.FreeWinMessage
import com.syvavex.base.utils.Sharing

/**
 * Handles the server's game results (WIN, WIN2) at the own table: the winner's dialog and sound,
 * and the count of games a guest has played.
 */
class GotWinnerHelper {

    /**
     * Guest end-of-games listeners in registration order, kept without duplicates.
     */
    private val guestListeners = ArrayList<GuestTheEndGameListener>()

    companion object {
        // The JvmName stops this property's getter from clashing with getInstance for Java
        // callers.
        @get:JvmName("instanceValue")
        val instance by lazy { GotWinnerHelper() }

        @JvmStatic
        fun getInstance() = instance
    }

    fun registerOnGuestTheEndGameListeners(listener: GuestTheEndGameListener) {
        if (!guestListeners.contains(listener)) guestListeners.add(listener)
    }

    fun unregisterOnGuestTheEndGameListeners(listener: GuestTheEndGameListener) {
        guestListeners.remove(listener)
    }

    /**
     * A single winner is handled as a WIN2 with one pid.
     */
    fun gotWin(pid: Short, tid: Short, reason: Byte, score: Short) = gotWin2(tid, reason, shortArrayOf(pid), score)

    /** Results of other tables, or of a table the own player only watches, are left to the chat. */
    fun gotWin2(tid: Short, reason: Byte, pids: ShortArray, score: Short) {
        // Nothing happens without a TCP client's DataProvider.
        val dataProvider = BaseApplication.instance.connectManager.tcpClient?.dataProvider ?: return
        val table = dataProvider.myTable
        val me = dataProvider.currentPlayer
        if (table == null || me == null || table.tid != tid.toInt() || !me.isPlaying(table)) return
        // Only listed winners see the win: for pids 3 and 7, the own pid 7 gets the dialog, and a
        // loser gets nothing here.
        if (pids.any { it.toInt() == me.pid }) showWin(table, me, reason)
        // For a guest, every finished own game counts, won or lost.
        if (HTTPClient.instance.isGuestPlayer) {
            val preference = UserPreference.getInstance()
            preference.setGuestGameCount(preference.guestGameCount + 1)
            // The check is greater-or-equal, so once the limit is reached, every later game tells
            // the listeners again.
            if (preference.guestGameCount >= GuestPlayerManager.COUNT_GAME_FOR_END) {
                // Iterates over a copy, so a listener may unregister itself while it is being
                // told.
                for (listener in ArrayList(guestListeners)) listener.guestTheEndGame()
            }
        }
    }

    private fun showWin(table: BaseTable, me: Player, reason: Byte) {
        val context = BaseApplication.instance
        val youWon = context.getString(R.string.you) + context.getString(R.string.MB_WON)
        val sharing = Sharing.createSharingObject(table.gameState)
        // A cost above zero marks a ticket table; a free table gets the fanfare and a prompt to
        // get tickets.
        if (table.opt.cost > 0) {
            SoundEngine.getInstance().playSound(SoundEngine.Sound.COIN, SoundEngine.Category.GLOBAL)
            // A reason name A_B reads "a b"; an unknown reason leaves the Reason line out.
            val why = DataProvider.WinReason.fromValue(reason.toInt())?.name?.lowercase()?.replace('_', ' ')
            val text = "$youWon." + (if (why != null) "\nReason: $why." else "")
            Messenger.getInstance().postMessage(Messenger.TicketWinMessage(context.getString(R.string.MB_RESULTSOF), text, sharing), false)
        } else {
            SoundEngine.getInstance().playSound(SoundEngine.Sound.FANFARE, SoundEngine.Category.GLOBAL)
            val text = context.getString(R.string.PLAY_MY_FREE_WIN) + "\n\n" + context.getString(R.string.PLAY_GET_TICKETS)
            Messenger.getInstance().postMessage(FreeWinMessage("$youWon!", text, sharing))
        }
        // a won game is the moment to ask for a rating, shown once back in the main hall
        RateManager.getInstance().setIsNeedShowRate(true, me.name)
    }
}
