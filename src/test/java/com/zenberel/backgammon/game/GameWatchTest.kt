/*
 * A peer takes a seat on table 2, starts the game and rolls before the app joins as a watcher. The
 * test then checks that each move the peer sends shows on the watcher's board, while the watcher's
 * state refuses moves.
 */
package com.zenberel.backgammon.game

import com.gccolony.backgammon.AppTestRunner
import com.gccolony.backgammon.Live
import com.syvavex.base.Peer
import com.syvavex.base.domain.helpers.SendMessageHelper.JoinMode
import com.syvavex.base.game.model.Color
import com.zenberel.backgammon.game.model.GameState.Phase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith

/** Watching: a game under way reaches the watcher by GAME_PROGRESS, then each move; the watcher cannot move. */
@RunWith(AppTestRunner::class)
class GameWatchTest : LiveGame() {
    @Test
    fun aWatcherSeesAGameUnderWayAndItsMovesButCannotMove() {
        lateinit var bob: Peer
        // before returns null, so the watcher still joins table 2.
        val g = join(JoinMode.WATCH) {
            bob = Peer("bob").apply { send(2) { writeShort(2); writeByte(JoinMode.PLAY.value) }; play(9) }
            Live.await("bob's turn") { bob.actions.any { it.startsWith("50:") } }
            bob.play(24)
            Live.await("bob's roll") { bob.actions.count { it.startsWith("51:") } == 2 }
            null
        }
        // The dice come from the last action 51: "51:3,5" gives [3, 5].
        val dice = bob.actions.last { it.startsWith("51:") }.substring(3).split(",").map { it.toInt() }
        bob.move("R17-${17 + dice[0]}/${dice[0]}")
        Live.await("bob's first move shown") { g.state.board.getStack(17).checkersCount == 2 }
        assertEquals(Phase.WATCHER, g.state.phase)
        assertFalse(g.state.canMove())
        bob.move("R17-${17 + dice[1]}/${dice[1]}")
        Live.await("bob's second move shown") { g.state.board.getStack(17).checkersCount == 1 }
        // Two checkers have left point 17, so black's pips drop by both dice: 167 - 3 - 5 = 159.
        assertEquals(167 - dice[0] - dice[1], g.state.board.getPips(Color.BLACK))
        bob.close()
    }
}
