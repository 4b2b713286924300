/*
 * Drives table chat, the smiley and phrase picker, the player card and table invites against the
 * StandIn server, with Peer players as the other side. Helpers seat the app at a table and open
 * GameActivity and then its ChatActivity. Others select a player row in the chat's list, type and
 * send a line, or scan a peer's received frames by their leading bytes. Screens opened by clicks
 * are found in Robolectric's started-activity queue by class and launched with Live.start, and
 * every server answer is waited for with Live.await.
 */
package com.syvavex.base.chat

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.gccolony.backgammon.AppTestRunner
import com.gccolony.backgammon.Live
import com.syvavex.base.Peer
import com.syvavex.base.R
import com.syvavex.base.domain.helpers.SendMessageHelper.JoinMode
import com.syvavex.base.mainhall.HallJobsTest.Companion.button
import com.syvavex.base.mainhall.HallJobsTest.Companion.find
import com.syvavex.base.mainhall.HallJobsTest.Companion.started
import com.syvavex.base.mainhall.HallJobsTest.Companion.texts
import com.syvavex.base.mainhall.old.PlayerTableRow
import com.zenberel.backgammon.game.GameActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.nio.ByteBuffer
import org.junit.ClassRule
import com.gccolony.backgammon.StandIn

/** Table chat, the smiley and phrase picker, the player card and invites from a table, against the stand-in. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class TableChatJobsTest {
    companion object {
        @get:ClassRule @JvmStatic val standIn = StandIn()
        val server get() = standIn.server
        val data get() = standIn.data
    }

    /**
     * Read through Live.tcpClient on every use instead of being cached, so each access sees the
     * client's current DataProvider.
     */
    private val dp get() = Live.tcpClient.dataProvider
    /**
     * Frames starting with byte 6 whose second byte equals type and whose ISO-8859-1 text contains
     * text. The tests pass -3 when checking a table line and -4 for a line sent from the player
     * card.
     */
    private fun Peer.heard(type: Int, text: String) = got.toList().any { it[0].toInt() == 6 && it[1].toInt() == type && String(it, Charsets.ISO_8859_1).contains(text) }
    /**
     * Frames starting with byte 23 whose second byte is type and whose big-endian short in bytes 2
     * and 3 equals tid. ByteBuffer.wrap(it, 2, 2) sets the position to 2, so getShort reads from
     * there.
     */
    private fun Peer.invited(type: Int, tid: Int) = got.toList().any { it[0].toInt() == 23 && it[1].toInt() == type && ByteBuffer.wrap(it, 2, 2).short.toInt() == tid }
    /**
     * Waits until the app's player list holds this peer's name.
     */
    private fun Peer.online() = Live.await("$name online") { dp.getPlayersList().any { it.name == name } }

    /** Seats alice at [tid] and opens the game screen, then its chat. */
    private fun gameChat(hall: Activity, tid: Int): Pair<GameActivity, Activity> {
        // Joins in PLAY mode and waits until myTable reports the seat before the game screen is
        // built.
        dp.joinTable(hall, tid, JoinMode.PLAY, false, null)
        Live.await("seated") { dp.myTable?.tid == tid }
        val g = Robolectric.buildActivity(GameActivity::class.java, Intent(hall, GameActivity::class.java)).setup().visible().get()
        g.onChatButtonClick(null)
        // onChatButtonClick starts ChatActivity; next pulls that intent from the queue, skipping
        // any other started intents.
        return g to Live.start(next(g, ChatActivity::class.java))
    }

    /** The next screen of class [c] that [a] (or any screen: Robolectric keeps one queue) started. */
    private fun next(a: Activity, c: Class<*>) = generateSequence { started(a) }.first { it.component!!.className == c.name }

    /**
     * Takes the players list as the ListView that is not the message list, waits for the named
     * row, clicks it, and waits until its more-info icon shows the selection. The row index is
     * looked up afresh at each step rather than kept, so a reordered list still yields the named
     * row.
     */
    private fun row(chat: Activity, name: String): PlayerTableRow {
        val list = find(chat.window.decorView) { it is ListView && it.id != R.id.messageListView } as ListView
        fun at() = (0 until list.childCount).firstOrNull { (list.getChildAt(it) as PlayerTableRow).item?.name == name }
        Live.await("$name in the players") { at() != null }
        list.performItemClick(list.getChildAt(at()!!), at()!!, 0)
        Live.await("$name selected") { (list.getChildAt(at()!!) as PlayerTableRow).moreInfoIcon.isShown }
        return list.getChildAt(at()!!) as PlayerTableRow
    }

    /**
     * Works on any screen with the message field and send button, both the chat and the player
     * card.
     */
    private fun say(screen: Activity, text: String) {
        screen.findViewById<EditText>(R.id.messageText).setText(text)
        screen.findViewById<View>(R.id.sendMessageButton).performClick()
    }

    @Test
    fun tableChatShowsLinesAndPlayersSendsToTheTableAndOpensThePlayerCard() {
        val hall = Live.login("alice", "alice123")
        Peer(server, data, "bob").use { bob ->
            bob.table()
            Live.await("bob's table") { dp.getTables().any { it?.owner == 2 } }
            val (_, chat) = gameChat(hall, dp.getTables().first { it?.owner == 2 }!!.tid)
            bob.chat(-3, dp.myTable!!.tid, "hi table")
            Live.await("bob's line") { texts(chat.findViewById(R.id.messageListView)).any { "hi table" in it } }
            say(chat, "hello bob")
            Live.await("bob hearing alice at the table") { bob.heard(-3, "hello bob") }
            // Selecting alice first and then bob shows that the selection can move to another row
            // before the card is opened.
            row(chat, "alice")
            val r = row(chat, "bob")
            r.moreInfoIcon.performClick()
            val card = next(chat, ChatPlayerInfoActivity::class.java)
            assertEquals(2, card.getIntExtra("PLAYER_EXTRA", 0))
        }
    }

    @Test
    fun pickerInsertsSmileysAndPhrasesIntoTheLine() {
        com.syvavex.base.Messenger.getInstance().onActivityDidDisappear() // an alert left open by an earlier test
        Live.login("alice", "alice123")
        val chat = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
        val line = chat.findViewById<EditText>(R.id.messageText)
        line.setText("hi ")
        // The cursor is placed after "hi ", so both picks are inserted there in order, giving "hi
        // ☺Good luck!".
        line.setSelection(3)
        fun pick(text: String) {
            chat.findViewById<View>(R.id.addSmileyButton).performClick()
            button(ShadowDialog.getLatestDialog().window!!.decorView, text).performClick()
            shadowOf(Looper.getMainLooper()).idle() // the picker's dismissal frees Messenger for the next alert
        }
        pick("\u263A")
        pick("Good luck!")
        assertEquals("hi \u263AGood luck!", line.text.toString())
    }

    @Test
    fun playerCardShowsInfoLagAndPrivateChatAndWatchesTheTable() {
        val hall = Live.login("alice", "alice123")
        Peer(server, data, "bob").use { bob ->
            bob.online()
            hall.findViewById<View>(R.id.playersButton).performClick()
            Live.await("bob's row") { "bob" in texts(hall.findViewById(R.id.playersRecycler)) }
            find(hall.findViewById(R.id.playersRecycler)) { it.id == R.id.playerDescription && "bob" in texts(it) }!!.performClick()
            val card = Live.start(next(hall, ChatPlayerInfoActivity::class.java))
            // Opening the card makes the app send bob a frame starting with bytes 10 and 1.
            Live.await("the lag request") { bob.got.toList().any { it[0].toInt() == 10 && it[1].toInt() == 1 } }
            // Reads the big-endian long in bytes 6 to 13 of that request. Bob echoes it back less
            // 1234, so the app must compute a lag of at least 1234 and show it in the form of
            // 1.234s, one digit, a point and three digits.
            val asked = ByteBuffer.wrap(bob.got.toList().first { it[0].toInt() == 10 }, 6, 8).long
            bob.send(7) { writeByte(2); writeShort(2); writeShort(-1); writeLong(asked - 1234) }
            Live.await("the lag") { card.findViewById<TextView>(R.id.netDelay).text.matches(Regex("\\d\\.\\d{3}s")) && dp.getPlayer(2)!!.lag >= 1234 }
            Live.await("the country") { card.findViewById<TextView>(R.id.country).text.toString() == "United Kingdom" }
            // The login, rating, games and wins fields must match the server's record for bob.
            assertEquals(listOf("bob", "1640", "95", "50"), listOf(R.id.login, R.id.rating, R.id.totalGames, R.id.won).map { card.findViewById<TextView>(it).text.toString() })
            say(card, "psst")
            Live.await("bob hearing alice alone") { bob.heard(-4, "psst") }
            bob.chat(1, -1, "hi alice")
            Live.await("bob's private line") { texts(card.findViewById(R.id.miniChatView)).any { "hi alice" in it } }
        }
        // A card opened directly for pid 10 needs no peer; its country must show Germany, and its
        // watch button must move the app to table 1.
        val gina = Live.start(Intent(hall, ChatPlayerInfoActivity::class.java).putExtra("PLAYER_EXTRA", 10))
        Live.await("gina's country") { gina.findViewById<TextView>(R.id.country).text.toString() == "Germany" }
        gina.findViewById<View>(R.id.watchButton).performClick()
        Live.await("watching gina's table") { dp.myTable?.tid == 1 }
    }

    @Test
    fun playerCardJoinsThePlayersTableAndInvitesToOnesOwn() {
        val hall = Live.login("alice", "alice123")
        val ivan = Live.start(Intent(hall, ChatPlayerInfoActivity::class.java).putExtra("PLAYER_EXTRA", 12))
        ivan.findViewById<View>(R.id.joinButton).performClick()
        Live.await("seated at ivan's table") { dp.myTable?.tid == 2 }
        Peer(server, data, "bob").use { bob ->
            bob.online()
            val card = Live.start(Intent(hall, ChatPlayerInfoActivity::class.java).putExtra("PLAYER_EXTRA", 2).putExtra("show_invite_button", true))
            card.findViewById<View>(R.id.inviteButton).performClick()
            Live.await("bob invited") { bob.invited(1, 2) }
        }
    }

    @Test
    fun inviteEveryoneFromTheGameAndOnePlayerFromItsChat() {
        val hall = Live.login("alice", "alice123")
        val g = Live.createTable(hall).get()
        val tid = dp.myTable!!.tid
        Peer(server, data, "carol").use { carol ->
            carol.online()
            g.findViewById<View>(R.id.inviteEveryoneButton).performClick()
            Live.await("everyone invited") { carol.invited(0, tid) }
            g.onChatButtonClick(null)
            val chat = Live.start(next(g, ChatActivity::class.java))
            row(chat, "carol")
            chat.findViewById<View>(R.id.inviteButton).performClick()
            Live.await("carol invited") { carol.invited(1, tid) }
        }
    }
}
