/*
 * Plays whole games over the live connection against the StandIn bot, and checks mailing of the
 * game record. The first test seats the bot with Invite everyone and drives the player's side
 * through GameState phases. After each bot turn it compares the client's board with the board the
 * StandIn sends to a watching Peer. The second test resigns a joined game and follows the Email
 * game menu item through to the chat confirmation.
 */
package com.zenberel.backgammon.game

import android.view.View
import android.widget.Button
import com.gccolony.backgammon.AppTestRunner
import com.gccolony.backgammon.Live
import com.syvavex.base.R
import com.syvavex.base.game.model.Color
import com.syvavex.base.mainhall.HallJobsTest.Companion.button
import com.syvavex.base.mainhall.HallJobsTest.Companion.texts
import com.zenberel.backgammon.game.model.GameState.Phase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.DataInputStream

/** The stand-in's bot answers Invite everyone and plays; "Email game" for a player whose data says so. */
@RunWith(AppTestRunner::class)
class BotGameTest : LiveGame() {
    @Test
    fun inviteEveryoneSeatsTheBotWhichPlaysAWholeOnePointGameLegally() {
        val hall = Live.login("alice", "alice123")
        val g = Live.createTable(hall).get()
        val s = g.state
        val tid = s.table.tid
        assertEquals(1, s.table.opt.maxPoints)
        g.findViewById<View>(R.id.inviteEveryoneButton).performClick()
        Live.await("the bot seated and START offered") { g.button().text == "START" }
        g.button().performClick()
        val bob = Peer("bob") // watches now and then: the stand-in's board comes in its GAME_PROGRESS
        // Takes a copy of the Peer's received frames under that list's monitor, so the loop reads
        // a fixed snapshot.
        fun frames() = synchronized(bob.got) { bob.got.toList() }
        // Rejoins the table as a watcher and parses the first newly received frame whose leading
        // byte is 24. It returns per point 0..27 the white count minus the red count, for example
        // "W24,W24,R1" gives +2 on 24 and -1 on 1.
        fun standIn(): List<Int> {
            // Frames seen before the rejoin are skipped, so an older board cannot satisfy the
            // wait.
            val n = frames().size
            bob.join(tid, -1)
            bob.join(tid, 1)
            Live.await("the stand-in's board") { frames().drop(n).any { it[0].toInt() == 24 } }
            val f = DataInputStream(frames().drop(n).last { it[0].toInt() == 24 }.inputStream())
            // The reads below skip a fixed header and a counted list of ints before the board
            // string. Only the part before '|' holds the checker tokens.
            f.skip(5)
            repeat(f.readUnsignedByte()) { f.readInt() }
            val checkers = f.readUTF().substringBefore('|').split(",")
            return (0..27).map { i -> checkers.count { it == "W$i" } - checkers.count { it == "R$i" } }
        }
        // Encodes the client's board the same way, white as +1 and black as -1 per checker, so
        // both lists compare point by point.
        fun client() = (0..27).map { i -> s.board.getStack(i).checkers.map { if (it.color == Color.WHITE) 1 else -1 }.sum() }
        val bot = s.myColor.reverse()
        var botTurns = 0
        // The loop runs until either side scores, which in a one point game is the end of the
        // match.
        while (s.getScore(Color.WHITE) + s.getScore(Color.BLACK) == 0) {
            Live.await("alice's turn or the end") { s.phase in listOf(Phase.ACTIVATE, Phase.CONTINUE, Phase.FIRST_FROM_BAR, Phase.CONTINUE1) || s.getScore(Color.WHITE) + s.getScore(Color.BLACK) > 0 }
            when (s.phase) {
                Phase.ACTIVATE, Phase.CONTINUE1 -> {
                    // ACTIVATE means the bot has just finished its turn, so the boards are
                    // compared there and the bot turns are counted.
                    if (s.phase == Phase.ACTIVATE) assertEquals("after the bot's turn ${++botTurns}", standIn(), client())
                    val was = s.phase
                    // The dice view either rolls or confirms the moved checkers. Waiting for a
                    // phase change keeps the loop from clicking twice.
                    g.board().diceView.performClick()
                    Live.await("the roll or the confirm") { s.phase != was }
                }
                // Points 26 and 27 are tried first because a checker on the bar must enter before
                // any other move. The first own checker with a legal move is tapped.
                Phase.CONTINUE, Phase.FIRST_FROM_BAR -> g.tap((listOf(26, 27) + (1..24)).first { p ->
                    g.board().checkerViewStacks.first { it.position == p }.stack.lastOrNull()?.color == s.myColor && CheckerPosition(s).checkerAvailableMoves(p).isNotEmpty() })
                else -> {}
            }
        }
        // More than five bot turns and a lower bot pip count show the bot kept moving its
        // checkers.
        assertTrue(botTurns > 5 && s.board.getPips(bot) < 167)
        bob.close()
    }

    @Test
    fun emailGameShowsForAnUnregisteredPlayerAfterAGameAndIsAnswered() {
        val g = join(user = "olga")
        g.button().performClick()
        Live.await("olga's turn") { g.state.phase == Phase.ACTIVATE }
        g.findViewById<Button>(R.id.resignButton).performClick()
        // The resign dialog's first item is chosen, and the game ends with the opponent scoring.
        shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).clickOnItem(0)
        // The menu's email item depends on the player's statistics, so the wait also covers their
        // arrival.
        Live.await("the game over and olga's statistics") { g.state.getScore(Color.WHITE) > 0 && Live.tcpClient.dataProvider.currentPlayer!!.statistics != null }
        val email = Live.menu(button(g.window.decorView, "Menu")).findViewById<View>(GameActivity.MENU_EMAIL)
        assertEquals(View.VISIBLE, email.visibility)
        email.performClick()
        val chat = g.findViewById<android.widget.ListView>(R.id.miniChatView)
        fun lines() = (0 until chat.adapter.count).map { (chat.adapter.getItem(it) as com.syvavex.base.model.ChatLineModel).text }
        // On timeout the chat lines and the view texts go into the error, so a missed message can
        // be seen in the failure.
        try { Live.await("the record mailed") { lines().any { "The game record was sent to olga@mail.example" in it } } } catch (e: AssertionError) { throw AssertionError(lines().toString() + texts(chat), e) }
    }
}
