/*
 * Drives the hall through Robolectric against the server and data held by the StandIn class rule.
 * The tests pick a match length in the create-table form, invite a second connected player from a
 * lone table, follow an invite line in the mini chat, and tap the mini chat itself. Server-driven
 * changes are waited for with Live.await on the data provider. Each test checks either the intent
 * of the screen started last or the table state the provider reports.
 */
package com.syvavex.base.mainhall

import android.app.AlertDialog
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ListView
import com.gccolony.backgammon.AppTestRunner
import com.gccolony.backgammon.Live
import com.gccolony.backgammon.StandIn
import com.syvavex.base.Peer
import com.syvavex.base.R
import com.syvavex.base.chat.ChatActivity
import com.syvavex.base.chat.ChatPlayerInfoActivity
import com.syvavex.base.mainhall.HallJobsTest.Companion.button
import com.syvavex.base.mainhall.HallJobsTest.Companion.find
import com.syvavex.base.mainhall.HallJobsTest.Companion.started
import com.syvavex.base.mainhall.HallJobsTest.Companion.texts
import com.syvavex.base.mainhall.createtable.IntegerValueSelectorView
import com.syvavex.base.mainhall.old.PlayerTableRow
import com.zenberel.backgammon.game.GameActivity
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.nio.ByteBuffer

/** Match lengths, the table's INVITE button, the chat's invite lines and the mini chat tap, on the tests' phone screen. */
@RunWith(AppTestRunner::class)
class HallReachJobsTest {
    companion object {
        @get:ClassRule @JvmStatic val standIn = StandIn()
    }

    /**
     * Read through Live.tcpClient on every access rather than cached, so each use asks the current
     * client.
     */
    private val dp get() = Live.tcpClient.dataProvider
    /**
     * Opens another client under this name against the same server and data. It returns only once
     * the app's own player list shows the name, so later steps never act on a player the app has
     * not seen yet.
     */
    private fun peer(name: String) = Peer(standIn.server, standIn.data, name).also { p -> Live.await("${p.name} online") { dp.getPlayersList().any { it.name == p.name } } }

    /** Fills the create-table form from the drawer with [fill], creates the table and returns its game screen. */
    private fun createTable(fill: (android.app.Activity) -> Unit = {}): GameActivity = Live.createTable(Live.login("alice", "alice123"), fill).get()

    @Test
    fun pointsDialogListsEachMatchLengthAndThePickedOneMakesTheTable() {
        createTable { form ->
            val points = find(form.window.decorView) { it is IntegerValueSelectorView && form.getString(R.string.create_table_points) in texts(it) }!!
            points.findViewById<View>(R.id.button).performClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            val items = dialog.listView.adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }
            assertEquals((1..15).map { "$it-point match" }, items)
            // Item positions are zero-based: index 6 is the seventh entry, "7-point match", which
            // the selector's button must then show.
            shadowOf(dialog).clickOnItem(6)
            assertEquals("7-point match", points.findViewById<Button>(R.id.button).text.toString())
        }
        // The pick must reach the created table's options as the data provider reports them, not
        // only the form's button.
        Live.await("a 7-point table") { dp.myTable?.opt?.maxPoints == 7 }
    }

    @Test
    fun aLonePlayerGetsInviteWhichLeadsToAPlayersInviteButton() {
        val g = createTable()
        val tid = dp.myTable!!.tid
        peer("bob").use { bob ->
            val invite = g.findViewById<Button>(R.id.button)
            Live.await("the INVITE button") { invite.isShown && invite.text == "INVITE" }
            invite.performClick()
            val chat = Live.start(started(g)!!.also { assertEquals(ChatActivity::class.java.name, it.component!!.className) })
            val list = find(chat.window.decorView) { it is ListView && it.id != R.id.messageListView } as ListView
            // Looked up again on each use, so every step works on bob's current row position in
            // the list.
            fun at() = (0 until list.childCount).firstOrNull { (list.getChildAt(it) as PlayerTableRow).item?.name == "bob" }
            Live.await("bob in the players") { at() != null }
            list.performItemClick(list.getChildAt(at()!!), at()!!, 0)
            // The more-info icon is awaited as the sign that the click selected bob's row.
            Live.await("bob selected") { (list.getChildAt(at()!!) as PlayerTableRow).moreInfoIcon.isShown }
            (list.getChildAt(at()!!) as PlayerTableRow).moreInfoIcon.performClick()
            val card = Live.start(started(chat)!!.also { assertEquals(ChatPlayerInfoActivity::class.java.name, it.component!!.className) })
            card.findViewById<View>(R.id.inviteButton).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
            // Bob's received frames are searched for one whose first two bytes are 23 and 1 and
            // whose next two bytes, read big-endian by ByteBuffer, equal the table's tid.
            Live.await("bob invited") { bob.got.toList().any { it[0].toInt() == 23 && it[1].toInt() == 1 && ByteBuffer.wrap(it, 2, 2).short.toInt() == tid } }
        }
    }

    @Test
    fun tappingAnInviteLineInTheHallsChatSeatsThePlayerAtThatTable() {
        val hall = Live.login("alice", "alice123")
        peer("carol").use { carol ->
            carol.table()
            // The table is found by owner value 3 among the app's tables; the safe call skips null
            // entries in the list.
            Live.await("carol's table") { dp.getTables().any { it?.owner == 3 } }
            val table = dp.getTables().first { it?.owner == 3 }!!
            carol.invite(0, -2, table.tid)
            var line: View? = null
            // The lambda stores each match in line, so the view found on the passing attempt is
            // the one clicked below.
            Live.await("the invite line") {
                line = find(hall.findViewById(R.id.miniChat)) { it.id == R.id.leftMessage && it.isShown && texts(it).any { "table <${table.tableNumber}>" in it } }
                line != null
            }
            line!!.performClick()
            Live.await("seated at carol's table") { dp.myTable?.tid == table.tid }
        }
    }

    @Test
    fun aTapOnTheMiniChatOpensTheChatScreen() {
        val hall = Live.login("alice", "alice123")
        val mini = hall.findViewById<View>(R.id.miniChat)
        // Before a layout pass the view's height is 0, and the computed centre below would fall on
        // its top edge.
        Live.await("the mini chat laid out") { mini.isShown && mini.height > 0 }
        val at = IntArray(2).also { mini.getLocationInWindow(it) }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // A DOWN then UP pair is sent to the decor view at the view's centre, in window
            // coordinates from getLocationInWindow. This runs the real touch handling rather than
            // performClick.
            hall.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + mini.width / 2f, at[1] + mini.height / 2f, 0))
        assertEquals(ChatActivity::class.java.name, started(hall)?.component?.className)
    }
}
