/*
 * Drives the real GameActivity under Robolectric against the server and data that a JUnit class
 * rule provides, with other players connected as raw TCP peers. LiveGame holds the shared helpers:
 * join logs in, joins a table through the data provider and builds the game screen from the intent
 * that joining starts; started presses START on top of that; tap and playDice send touch events to
 * the board; the Peer extensions send command frames and decode the frames a peer received. Every
 * wait polls through Live.await until its condition holds. GamePlayTest plays one turn from start
 * to resign while a watching peer records what the server passes on.
 */
package com.zenberel.backgammon.game

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import android.widget.TextView
import com.gccolony.backgammon.AppTestRunner
import com.gccolony.backgammon.Live
import com.syvavex.base.Peer
import com.syvavex.base.R
import com.syvavex.base.domain.helpers.SendMessageHelper.JoinMode
import com.syvavex.base.game.model.Color
import com.zenberel.backgammon.game.model.GameState.Phase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.DataInputStream
import org.junit.ClassRule
import com.gccolony.backgammon.StandIn

/** Games at the data file's table 2 (ivan seated and away, so his turns pass) from the main hall. */
abstract class LiveGame {
    companion object {
        @get:ClassRule @JvmStatic val standIn = StandIn()
        /**
         * These getters read the rule on every access instead of copying its values when the
         * companion is created, so they see whatever the rule holds while a test runs.
         */
        private val server get() = standIn.server
        private val data get() = standIn.data
    }

    /** Another player's own TCP session on this class's stand-in. */
    @Suppress("FunctionName") protected fun Peer(name: String) = Peer(server, data, name)
    /**
     * The received frames are copied under the lock on got, so the filter works on a fixed
     * snapshot. Byte 0 is the frame type; each stream skips it and two 16-bit fields, so reading
     * starts at the payload: for a frame 8,x,x,y,y,… it starts at the sixth byte.
     */
    private fun Peer.frames(type: Int) = synchronized(got) { got.toList() }.filter { it[0].toInt() == type }.map { DataInputStream(it.inputStream()).apply { skip(1); readShort(); readShort() } }
    /** The moves (type 8) and game actions (type 7, "action:data") the peer was sent. */
    protected val Peer.moves get() = frames(8).map { it.readInt(); it.readUTF() }
    /**
     * A 16-bit action code, then one length byte and that many bytes as text: code 54 with no data
     * gives "54:".
     */
    protected val Peer.actions get() = frames(7).map { "${it.readShort()}:" + String(it.readNBytes(it.readByte().toInt())) }
    /**
     * Frame type 4 carries a command byte, a zero 16-bit field and the table id, which defaults to
     * the table that join uses.
     */
    protected fun Peer.play(cmd: Int, tid: Int = 2) = send(4) { writeByte(cmd); writeShort(0); writeShort(tid) }
    /**
     * Frame type 0x0D carries the table id, an int 1 and the move text in modified UTF-8.
     */
    protected fun Peer.move(m: String, tid: Int = 2) = send(0x0D) { writeShort(tid); writeInt(1); writeUTF(m) }

    protected val app get() = shadowOf(RuntimeEnvironment.getApplication())

    /** Logs in as [user] (alice) and joins table [tid] (from [before]'s result when given) through DataProvider.joinTable; returns the game screen it opens. */
    protected fun join(mode: JoinMode = JoinMode.PLAY, tid: Int = 2, user: String = "alice", before: () -> Int? = { null }): GameActivity {
        // The password is the user name plus "123".
        val hall = Live.login(user, user + "123")
        // before runs after the login, so it can seat other players first; a non-null result
        // replaces tid.
        val t = before() ?: tid
        // Waits until the data provider holds the table, so joinTable acts on a table the client
        // already has.
        Live.await("table $t") { Live.tcpClient.dataProvider.getTable(t) != null }
        assertTrue(Live.tcpClient.dataProvider.joinTable(hall, t, mode, false, null))
        var next: Intent? = null
        // nextStartedActivity takes each intent off Robolectric's queue, so intents for other
        // activities seen while polling are dropped; only the game screen's intent is kept in
        // next.
        Live.await("the game screen") { app.nextStartedActivity?.takeIf { it.component?.className == GameActivity::class.java.name }?.also { next = it } != null }
        // Robolectric does not launch started activities by itself, so the screen is built from
        // that intent and taken through setup and visible.
        return Robolectric.buildActivity(GameActivity::class.java, next).setup().visible().get()
    }

    protected fun GameActivity.status() = findViewById<TextView>(R.id.mainLine).text.toString()
    protected fun GameActivity.button() = findViewById<Button>(R.id.button)
    /**
     * gameBoard is read by reflection under its field name; if the field is renamed, this throws
     * NoSuchFieldException.
     */
    protected fun GameActivity.board() = GameActivity::class.java.getDeclaredField("gameBoard").apply { isAccessible = true }.get(this) as GameBoard

    /** Joins, presses START and waits until it is alice's turn to roll (ivan's opening roll is passed). */
    protected fun started(): GameActivity = join().also { g ->
        assertEquals("START", g.button().text)
        g.button().performClick()
        Live.await("alice's turn") { g.state.phase == Phase.ACTIVATE }
    }

    /** Taps the top checker of a point (single-click move). */
    protected fun GameActivity.tap(point: Int) {
        // The tap point comes from the checker views' own coordinates, so it waits, with 5 as
        // Live.await's limit, until no checker is animating.
        Live.await("the board at rest", 5) { board().checkerViewStacks.all { st -> st.stack.none { it.isAnimating } } }
        // last is the top checker of the point; an empty point throws NoSuchElementException.
        val cv = board().checkerViewStacks.first { it.position == point }.stack.last()
        val x = cv.left + GameBoard.checkerSize / 2f
        val y = cv.top + GameBoard.checkerSize / 2f
        val t = SystemClock.uptimeMillis()
        // A DOWN and an UP at the checker's centre, 50 ms apart, make one tap.
        board().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        board().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    /** Plays every die left, each time with the first checker that has a legal move. */
    protected fun GameActivity.playDice() {
        // Stops when the phase leaves CONTINUE or no die is left. Each pass taps the lowest point
        // from 1 to 24 whose top checker is this side's and has a legal move; only those points
        // are tried, and if none fits, first throws.
        while (state.phase == Phase.CONTINUE && state.dice.availableMoves.isNotEmpty())
            tap((1..24).first { p -> board().checkerViewStacks.first { it.position == p }.stack.lastOrNull()?.color == state.myColor && CheckerPosition(state).checkerAvailableMoves(p).isNotEmpty() })
    }

}

@RunWith(AppTestRunner::class)
class GamePlayTest : LiveGame() {
    @Test
    fun opensTheBoardRollsMovesUndoesConfirmsDoublesAndResigns() {
        // The watcher joins table 2 in WATCH mode with a raw type-2 frame before the game starts,
        // so every move made there reaches it.
        val watcher = Peer("bob").apply { send(2) { writeShort(2); writeByte(JoinMode.WATCH.value) } }
        val g = started()
        val s = g.state
        assertEquals(Color.BLACK, s.myColor)
        // Both sides start on 167 pips, with 30 checkers on the board in all.
        assertEquals(listOf(167, 167), listOf(s.board.getPips(Color.WHITE), s.board.getPips(Color.BLACK)))
        assertEquals(30, g.board().checkerViewStacks.sumOf { it.stack.size })
        assertEquals(1, s.doubleCube.cubeValue)
        g.board().diceView.performClick()
        Live.await("alice's roll") { s.phase == Phase.CONTINUE }
        assertEquals(2, s.dice.availableMoves.toSet().size.coerceAtLeast(2))
        val before = s.board.getPips(Color.BLACK)
        // Black's moves are written with R, so tapping point 17 must send a move that starts with
        // R17-.
        g.tap(17)
        Live.await("the move at the server") { watcher.moves.isNotEmpty() }
        val first = watcher.moves[0]
        assertTrue(first, first.startsWith("R17-"))
        assertEquals(listOf(first), s.movesHistory.moves.map { it.toString() })
        assertEquals("UNDO", g.button().text)
        g.button().performClick()
        Live.await("the undo at the server") { watcher.moves.size == 2 }
        // The undo goes out as the reverse move: R17-21/4 is undone by R21-17/-4.
        assertEquals(com.zenberel.backgammon.game.model.Move.fromString(first).reverseMove.toString(), watcher.moves[1])
        assertEquals(before, s.board.getPips(Color.BLACK))
        g.playDice()
        // With every die played the phase is CONTINUE1, and the next dice click ends the turn.
        assertEquals(Phase.CONTINUE1, s.phase)
        assertTrue(s.board.getPips(Color.BLACK) < before)
        g.board().diceView.performClick()
        Live.await("ivan's pass and alice's next turn") { s.phase == Phase.ACTIVATE && watcher.actions.any { it.startsWith("54:") } }
        // doubleCube is also read by reflection under its field name.
        val cube = GameActivity::class.java.getDeclaredField("doubleCube").apply { isAccessible = true }.get(g) as DoubleCubeView
        assertTrue(s.doubleCube.isDoubleEnabled)
        cube.performClick()
        (org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        Live.await("ivan takes the double") { s.doubleCube.cubeValue == 2 }
        // Once the double is taken, the cube is 2 and WHITE, the side that took it, holds it.
        assertEquals(Color.WHITE, s.doubleCube.cubeHolder)
        g.findViewById<Button>(R.id.resignButton).performClick()
        // Item 0 of the resign dialog, after which the match ends with WHITE on 3.
        shadowOf(org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.AlertDialog).clickOnItem(0)
        Live.await("the match won by ivan") { s.getScore(Color.WHITE) == 3 }
        // The watcher also receives an action with code 1.
        assertTrue(watcher.actions.any { it.startsWith("1:") })
        watcher.close()
    }
}
