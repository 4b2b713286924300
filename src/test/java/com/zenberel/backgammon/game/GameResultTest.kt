/*
 * Plays table 4 against a peer driven by raw command frames and reads the result from the status
 * line and the button text. The first test runs two rounds in one loop: first the app's user
 * resigns through the dialog and the peer accepts, then the peer offers a resign and the user
 * accepts it with the dialog's Yes button. The second test has the peer resign the match, presses
 * NEW GAME and has the peer agree to the restart.
 */
package com.zenberel.backgammon.game

import android.app.AlertDialog
import android.widget.Button
import com.gccolony.backgammon.AppTestRunner
import com.gccolony.backgammon.Live
import com.syvavex.base.R
import com.syvavex.base.mainhall.HallJobsTest.Companion.find
import com.zenberel.backgammon.game.model.GameState.Phase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** After a resign the status names the side that won, whoever's turn it is; a match's end leaves NEW GAME. */
@RunWith(AppTestRunner::class)
class GameResultTest : LiveGame() {
    @Test
    fun afterAResignTheLoserReadsLostAndTheWinnerWon() {
        val g = join(tid = 4)
        // join(4) here is the peer's own join, because LiveGame.join takes a JoinMode first and
        // cannot match an Int.
        val bob = Peer("bob").apply { join(4) }
        for (resigner in listOf("alice", "bob")) { // alice resigns a game on her turn, then bob in the next round
            val press = if (resigner == "alice") "START" else "CONTINUE"
            // Seat 1 is the peer's; both conditions must hold before the button is pressed.
            Live.await("bob seated and $press") { g.state.table.getPlayer(1)?.name == "bob" && g.button().text == press }
            g.button().performClick()
            // The peer answers with command 9 before the first game and with 23 before the second.
            bob.play(if (resigner == "alice") 9 else 23, 4)
            Live.await("alice's opening roll") { g.state.phase == Phase.CONTINUE }
            if (resigner == "alice") {
                g.findViewById<Button>(R.id.resignButton).performClick()
                // Item 1 of the resign dialog, not item 0, which ends the whole match in
                // GamePlayTest.
                shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(1)
                Live.await("alice's offer at bob") { bob.actions.any { it.startsWith("19:") } }
                bob.play(27, 4)
            } else {
                bob.play(7, 4)
                var yes: android.view.View? = null
                // The peer's offer appears as a dialog on the app's screen; its Yes button is
                // found by the text of the string resource.
                Live.await("bob's offer") { yes = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { d -> find(d.window!!.decorView) { it is Button && it.text == g.getString(R.string.yes) } }; yes != null }
                yes!!.performClick()
            }
            val says = if (resigner == "alice") "You lost" else "You won"
            // Both rounds are read from the app's side: its own resign gives You lost, and the
            // peer's gives You won.
            Live.await("'$says' after $resigner's resign") { g.status().startsWith(says) }
        }
        bob.close()
    }

    @Test
    fun aMatchsEndLeavesNewGameWhichStartsTheNextMatch() {
        val g = join(tid = 4)
        val bob = Peer("bob").apply { join(4) }
        Live.await("bob seated") { g.state.table.getPlayer(1)?.name == "bob" && g.button().text == "START" }
        g.button().performClick()
        bob.play(9, 4)
        Live.await("the match started") { g.state.isGameInProgress }
        bob.play(1, 4) // bob resigns the match
        Live.await("the match's end") { !g.state.isGameInProgress && g.state.getScore(g.state.myColor) == 3 }
        assertEquals("Game ended. Press", g.status().trim()) // the button carries NEW GAME
        assertEquals("NEW GAME", g.button().text)
        g.button().performClick()
        // Pressing NEW GAME leads to an action with code 10 at the peer, which answers with
        // command 19.
        Live.await("alice's restart at bob") { bob.actions.any { it.startsWith("10:") } }
        bob.play(19, 4) // RESTART_OK
        // The restart shows as a game in progress with this side's score back at 0.
        Live.await("the next match") { g.state.isGameInProgress && g.state.getScore(g.state.myColor) == 0 }
        bob.close()
    }
}
