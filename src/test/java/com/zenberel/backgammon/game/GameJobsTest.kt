/*
 * Plays whole games through GameActivity against a server-side opponent, either the bot invited by
 * pid or a Peer named bob. The extension helpers chain: startAndRoll invites the bot, presses
 * START and waits for alice's opening roll, and confirm clicks the dice only in the phase that
 * needs a confirmation. Tests drive the Android lifecycle by hand through Instrumentation, and
 * they read started activities, services and dialogs through Robolectric shadows. One test
 * shortens the reconnection time for the whole process and sets it to 120000 again in a finally
 * block.
 */
package com.zenberel.backgammon.game

import android.view.View
import android.widget.TextView
import com.gccolony.backgammon.AppTestRunner
import com.gccolony.backgammon.Live
import com.syvavex.base.R
import com.syvavex.base.game.model.Color
import com.syvavex.base.game.model.ReconnectionTimer
import com.syvavex.base.mainhall.HallJobsTest.Companion.button
import com.syvavex.base.mainhall.HallJobsTest.Companion.texts
import com.zenberel.backgammon.game.model.GameState.Phase
import android.view.ViewGroup
import com.syvavex.base.BaseApplication
import com.syvavex.base.game.model.NotificationService
import com.syvavex.base.mainhall.HallJobsTest.Companion.find
import com.syvavex.base.mainhall.MainHallActivity
import com.syvavex.base.menu.BaseMenuActivity
import com.syvavex.base.mainhall.setting.PreferencesActivity
import com.syvavex.base.SoundEngine
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A table of one's own against the stand-in's bot, the end of a match, history and stats, reconnection. */
@RunWith(AppTestRunner::class)
class GameJobsTest : LiveGame() {
    /** Invites the stand-in's bot (Robo, pid 99) to the lone player's table. */
    private fun GameActivity.inviteBot() = com.syvavex.base.domain.helpers.SendMessageHelper.getInstance(Live.tcpClient).sendInvite(99, state.table.tid, com.syvavex.base.model.InviteType.IND)

    private fun GameActivity.startAndRoll() {
        inviteBot()
        // The button reads START only once the bot has taken its seat, so this wait covers both
        // the invite and the seating.
        Live.await("the bot seated and START offered") { button().text == "START" }
        button().performClick()
        Live.await("alice's opening roll") { state.phase == Phase.CONTINUE }
    }

    private fun GameActivity.confirm() {
        // In CONTINUE1 the move needs the dice clicked to confirm it; in any other phase nothing
        // is clicked.
        if (state.phase == Phase.CONTINUE1) board().diceView.performClick()
    }

    @Test
    fun createdTablePlaysAgainstTheBotWithHistoryAndStats() {
        val hall = Live.login("alice", "alice123")
        val g = Live.createTable(hall).get()
        fun menu(id: Int) = Live.menu(button(g.window.decorView, "Menu")).findViewById<View>(id).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        fun noDouble() = Live.tcpClient.dataProvider.getTable(g.state.table.tid)!!.opt.minPoints == 0
        val noDouble = noDouble()
        menu(GameActivity.MENU_OPTIONS)
        // The options item starts an activity for result; the test plays both sides by pausing the
        // game, building CreateTableActivity from a parcelled copy of that intent, ticking the box
        // and handing the form's result back.
        val ask = shadowOf(g).nextStartedActivityForResult
        val life = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation()
        life.callActivityOnPause(g)
        val parcel = android.os.Parcel.obtain().apply { ask.intent.writeToParcel(this, 0); setDataPosition(0) } // the form gets a copy, as on a device
        val optScreen = Robolectric.buildActivity(com.zenberel.backgammon.mainhall.CreateTableActivity::class.java, android.content.Intent.CREATOR.createFromParcel(parcel)).setup()
        val opt = optScreen.get()
        // The no-double checkbox is found as the ViewGroup whose only text is the no-double label
        // and which holds a view with the checkbox id.
        find(opt.window.decorView) { it is ViewGroup && texts(it) == listOf(g.getString(R.string.create_table_no_double)) && it.findViewById<View>(R.id.checkbox) != null }!!.findViewById<View>(R.id.checkbox).performClick()
        button(opt.window.decorView, "Create table").performClick()
        optScreen.pause()
        // receiveResult delivers the form's result code and intent to the game, matched through
        // the intent that asked for it.
        shadowOf(g).receiveResult(ask.intent, shadowOf(opt).resultCode, shadowOf(opt).resultIntent)
        life.callActivityOnResume(g)
        Live.await("the no-double option changed at the server") { noDouble() != noDouble }
        g.startAndRoll()
        // The dice are copied before playDice uses them, since the history and the stats are later
        // checked against them.
        val roll = g.state.dice.availableMoves.toList()
        g.playDice()
        g.confirm()
        Live.await("the bot's pass and alice's next roll") { g.state.phase == Phase.ACTIVATE }
        val history = g.findViewById<TextView>(R.id.historyView).text.toString()
        // Every move's starting point and every die value must appear in the history text.
        assertTrue(history, g.state.movesHistory.moves.all { history.contains(it.from.toString()) } && roll.all { "$it" in history })
        val stat = texts(g.findViewById(R.id.bottomStat)) + texts(g.findViewById(R.id.topStat))
        // One stat must end with white's pip count and one with the sum of the dice; dice of 3 and
        // 5, for example, need a stat ending in "8".
        assertTrue(stat.toString(), stat.any { it.endsWith("${g.state.board.getPips(Color.WHITE)}") } && stat.any { it.endsWith("${roll.sum()}") })
        // mailing the record is offered only to an unregistered player
        assertEquals(View.GONE, Live.menu(button(g.window.decorView, "Menu")).findViewById<View>(GameActivity.MENU_EMAIL).visibility)
        // nextStartedActivity takes the oldest start off the queue, so each menu item is checked
        // against the activity that item started.
        for ((id, screen) in listOf(GameActivity.MENU_PREFERENCES to PreferencesActivity::class.java, GameActivity.MENU_HELP to BaseApplication.getInstance().helpActivityClass)) {
            menu(id)
            assertEquals(screen.name, shadowOf(g).nextStartedActivity.component!!.className)
        }
        val sound = SoundEngine.getInstance().isMusicOn
        menu(GameActivity.MENU_SOUND)
        assertEquals(!sound, SoundEngine.getInstance().isMusicOn)
        menu(GameActivity.MENU_SOUND)
        menu(GameActivity.MENU_CLOSE)
        var forfeit: View? = null
        // The forfeit button is looked up afresh in the newest showing dialog on every poll and
        // kept in `forfeit` once it is found.
        Live.await("the forfeit warning") { forfeit = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { d -> find(d.window!!.decorView) { it is android.widget.Button && it.text == g.getString(R.string.MB_CLOSE_FORFEIT) } }; forfeit != null }
        forfeit!!.performClick()
        Live.await("back in the hall") { Live.tcpClient.dataProvider.myTable == null && shadowOf(g).nextStartedActivity?.component?.className == MainHallActivity::class.java.name }
    }

    @Test
    fun aPlayerAllowedToSendLogsMailsThemFromTheGameMenu() {
        val g = Live.createTable(Live.login("mike", "mike123")).get()
        // The item is matched by its MenuButton type and by its single text.
        find(Live.menu(button(g.window.decorView, "Menu"))) { it is BaseMenuActivity.MenuButton && texts(it) == listOf("Send logs") }!!.performClick()
        val mail = shadowOf(g).nextStartedActivity
        assertEquals(android.content.Intent.ACTION_SEND, mail.action)
        // a file:// stream ends the screen from Android 7 on; the log goes out through the app's provider
        val log = mail.getParcelableExtra<android.net.Uri>(android.content.Intent.EXTRA_STREAM)!!
        // Only the scheme and authority are compared, so the log's path can change without
        // breaking the check.
        assertEquals("content://com.gccolony.backgammon.logs", "${log.scheme}://${log.authority}")
    }

    @Test
    fun theGameInTheBackgroundStartsTheNotificationServiceWhichPostsAndTheGameStopsIt() {
        val g = join(tid = 4).apply { inviteBot() }
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val life = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation()
        // Pausing and then stopping the game puts it in the background, which has to start
        // NotificationService.
        life.callActivityOnPause(g); life.callActivityOnStop(g)
        val start = app.nextStartedService
        assertEquals(NotificationService::class.java.name, start.component!!.className)
        // The service is built from the very intent the app started, then given a start command.
        val service = Robolectric.buildService(NotificationService::class.java, start).create().startCommand(0, 1).get()
        val bob = Peer("bob").apply { send(2) { writeShort(4); writeByte(0) } }
        // "android.text" is the key Notification uses for its body text, which must name bob once
        // he joins.
        Live.await("bob's join posted") { shadowOf(service).lastForegroundNotification?.extras?.getCharSequence("android.text")?.contains("bob") == true }
        // Bringing the game back through restart, start and resume has to stop the service again.
        life.callActivityOnRestart(g); life.callActivityOnStart(g); life.callActivityOnResume(g)
        assertEquals(NotificationService::class.java.name, app.nextStoppedService.component!!.className)
        bob.close()
    }

    @Test
    fun bearingOffAllFifteenEndsTheRoundThenTheMatchWithTheWinShown() {
        val g = join(tid = 4)
        repeat(2) { round ->
            if (round == 0) g.startAndRoll() else {
                Live.await("CONTINUE offered") { g.button().text == "CONTINUE" }
                g.button().performClick()
                Live.await("the next round's roll") { g.state.phase == Phase.CONTINUE }
            }
            Live.await("the near-finished board") { g.state.board.getStack(0).checkersCount == 13 }
            g.playDice()
            g.confirm()
            // The score grows by two per round: 2 after round 0 and 4 after round 1.
            Live.await("a gammon scored") { g.state.getScore(Color.WHITE) == 2 * (round + 1) }
        }
        // The match is over once a showing dialog has text containing "won", ignoring case.
        Live.await("the win announced") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { d -> texts(d.window!!.decorView).any { "won" in it.lowercase() } } == true }
    }

    @Test
    fun reconnectionViewCountsDownAndItsButtonsWaitAndTakeTheWin() {
        // A 1.5 s reconnection time lets the countdown end within await's limits; the finally
        // block sets the time again even when an assertion throws.
        ReconnectionTimer.setDefaultReconnectionTime(1500)
        try {
            val g = join(tid = 4)
            var bob = Peer("bob").apply { send(2) { writeShort(4); writeByte(0) } }
            Live.await("bob in the bot's seat and START") { g.state.table.getPlayer(1)?.name == "bob" && g.button().text == "START" }
            g.button().performClick()
            bob.play(9, 4)
            Live.await("the round") { g.state.isRoundInProgress }
            val view = g.findViewById<View>(R.id.reconnectionDialog)
            fun part(id: Int) = view.findViewById<View>(id)
            // Each drop waits first for the countdown and then for the choice shown after the
            // limit, so the clicks that follow find their buttons.
            fun drop() {
                bob.drop()
                Live.await("the countdown") { view.isShown && part(R.id.waitContainer).isShown }
                Live.await("the choice after the limit") { part(R.id.chooseContainer).isShown && part(R.id.waitAgain).isShown }
            }
            drop()
            part(R.id.waitAgain).performClick()
            Live.await("waiting again") { part(R.id.progressBar).isShown }
            // A new Peer named bob reconnects, and the reconnection view has to hide once he is
            // seated again.
            bob = Peer("bob")
            Live.await("bob back in his seat") { !view.isShown }
            drop()
            part(R.id.takeWin).performClick()
            // Taking the win must give alice's colour at least one point.
            Live.await("the match won by alice") { g.state.getScore(g.state.myColor) >= 1 }
        } finally {
            ReconnectionTimer.setDefaultReconnectionTime(120000)
        }
    }
}
