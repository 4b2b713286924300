/*
 * Exercises the main hall after a real login, against the server and data that the StandIn class
 * rule sets up once, with one account marked as a guest and another given a set pid. Shared
 * helpers in the companion read the screen the way a user sees it: texts collects the visible text
 * depth first, find and button search the view tree, started pops the next started intent, and
 * drawer fires a navigation item by its title. Other accounts join through Peer objects closed by
 * use, so the tests can watch players arrive and leave, invites land and an exit reach another
 * client. Tests that change shared data put it back in finally, because every test in the class
 * sees the same server.
 */
package com.syvavex.base.mainhall

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import com.gccolony.backgammon.AppTestRunner
import com.gccolony.backgammon.Live
import com.google.android.material.navigation.NavigationView
import com.syvavex.base.Peer
import com.syvavex.base.R
import com.syvavex.base.authorization.activities.LoginActivity
import com.syvavex.base.authorization.activities.TermsActivity
import com.syvavex.base.game.AbstractGameFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.junit.ClassRule
import com.gccolony.backgammon.StandIn

/** The main hall's jobs, from login, against the stand-in server. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class HallJobsTest {
    companion object {
        /**
         * One account becomes the guest used for the free-only checks, and another gets pid 40000,
         * which must still show in the player list.
         */
        @get:ClassRule @JvmStatic val standIn = StandIn { it.account("walt").guest = true; it.account("dave").pid = 40000 }
        val server get() = standIn.server
        val data get() = standIn.data

        /**
         * The order is depth first, which the sort check relies on; views that are not shown and
         * blank texts are left out.
         */
        fun texts(v: View?): List<String> = when (v) {
            is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() && v.isShown }
            is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }

        /**
         * Fails through !! when no Button has exactly this text.
         */
        fun button(v: View, text: String): View = find(v) { it is Button && it.text == text }!!

        /**
         * Searches in pre-order: a matching view is returned before its children are checked, and
         * among the children the first match wins.
         */
        fun find(v: View, cond: (View) -> Boolean): View? = if (cond(v)) v else
            (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), cond) } }

        /**
         * Robolectric removes the intent from its queue when it is read, so each call returns the
         * next start, and a second call for the same start finds nothing.
         */
        fun started(a: Activity): Intent? = shadowOf(a).nextStartedActivity

        /**
         * Runs the item's action as a tap would; first throws if no item has this title.
         */
        fun drawer(hall: Activity, title: String) {
            val menu = hall.findViewById<NavigationView>(R.id.navigationView).menu as MenuBuilder
            menu.performItemAction((0 until menu.size()).map { menu.getItem(it) }.first { it.title == title }, 0)
        }
    }

    /**
     * Entries in the table list may be null, hence the safe call; returns the id of the first
     * table owned by pid, or null.
     */
    private fun com.syvavex.base.misc.DataProvider.myTableOf(pid: Int) = getTables().firstOrNull { it?.owner == pid }?.tid

    /**
     * Logs in with the name followed by 123 as the password, then waits until a known table owner
     * shows in the tables list, so every test starts with that list filled.
     */
    private fun hall(name: String = "alice") = Live.login(name, "${name}123").also { h ->
        Live.await("the tables") { "gina" in texts(h.findViewById(R.id.tablesRecycler)) }
    }

    /**
     * Searches the whole window of the latest alert dialog, so its buttons can be found by their
     * text.
     */
    private fun dialogButton(text: String) = button(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView, text)

    @Test
    fun listsShowTablesAndPlayersFollowTheServerSortAndHidePaidTablesInOnlyFree() {
        val h = hall()
        val tables = texts(h.findViewById(R.id.tablesRecycler))
        assertTrue(tables.toString(), tables.containsAll(listOf("2", "gina", "1850", "hank", "5pt.noDbl", "3", "ivan", "Play", "4", "judy", "1/2")))
        h.findViewById<View>(R.id.playersButton).performClick()
        Live.await("the players") { "1850" in texts(h.findViewById(R.id.playersRecycler)) }
        // The Peer joins as another account for this block, and use closes it at the end; the wait
        // after the block depends on that.
        Peer(server, data, "bob").use {
            Live.await("bob in the list") { "bob" in texts(h.findViewById(R.id.playersRecycler)) }
            // The in/out line is one text that ends with the name of the player who just arrived.
            Live.await("the in/out line") { texts(h.findViewById(R.id.inOut)).single().endsWith("bob") }
            assertEquals("Online: 6", texts(h.findViewById(R.id.countPlayers)).single())
        }
        Live.await("bob gone") { "bob" !in texts(h.findViewById(R.id.playersRecycler)) }
        Peer(server, data, "dave").use { Live.await("dave, pid 40000, in the list") { "dave" in texts(h.findViewById(R.id.playersRecycler)) } }
        Live.await("dave gone") { "dave" !in texts(h.findViewById(R.id.playersRecycler)) }
        h.findViewById<View>(R.id.ratingFieldHeader).performClick()
        Live.await("sorted by rating, highest first") {
            // Only the fixed accounts are compared, so other rows cannot disturb the order check.
            texts(h.findViewById(R.id.playersRecycler)).filter { it in listOf("alice", "gina", "hank", "ivan", "judy") } == listOf("gina", "alice", "hank", "ivan", "judy")
        }
        // Logs the shared TCP client out so the next login can start a fresh session.
        Live.tcpClient.logout()
        val guest = hall("walt") // the stand-in's mode for guests: ONLY_FREE
        Live.await("free tables only") { "ivan" in texts(guest.findViewById(R.id.tablesRecycler)) && "judy" !in texts(guest.findViewById(R.id.tablesRecycler)) }
    }

    @Test
    fun headerShowsPlayerTicketsTournamentBannerAndInviteBadge() {
        val h = hall()
        Live.await("the balance") { texts(h.findViewById(R.id.ticketsTextView)) == listOf("25.5") }
        assertEquals(listOf("★ 1720"), texts(h.findViewById(R.id.ratingTextView)))
        assertEquals(listOf("alice"), texts(h.findViewById(R.id.playerName)))
        Live.await("the tournament banner") { "Evening Cup" in texts(h.findViewById(R.id.tournamentBanner)) }
        // While a tournament is near, the buy-tickets banner stays gone; the next test shows it
        // after moving the tournament later.
        assertEquals(View.GONE, h.findViewById<View>(R.id.syvaVexBanner).visibility)
        Peer(server, data, "carol").use {
            // The peer opens a table, and the hall's data provider is awaited until a table owned
            // by pid 3 appears; its id is used for the invite.
            it.table()
            val t = Live.tcpClient.dataProvider.run { Live.await("carol's table") { myTableOf(3) != null }; myTableOf(3)!! }
            it.invite(0, -2, t)
            Live.await("the invite badge") { texts(h.findViewById(R.id.invitationsCountBadge)) == listOf("1") }
        }
    }

    @Test
    fun buyTicketsBannerShowsForAPlayerWithoutTicketsWhenNoTournamentIsNear() {
        // Starts tournament 501 an hour later so that none is near; finally restores the start
        // because the data is shared by every test in the class.
        val t = data.tourneys.first { it.id == 501L }
        val start = t.start
        t.start += 3_600_000
        try {
            val h = hall("bob")
            Live.await("the buy-tickets banner") { h.findViewById<View>(R.id.syvaVexBanner).isShown }
        } finally { t.start = start }
    }

    @Test
    fun createTableSeatsThePlayerAndOpensTheGame() {
        val h = hall()
        drawer(h, "Create table")
        val form = started(h)!!
        assertEquals("com.zenberel.backgammon.mainhall.CreateTableActivity", form.component!!.className)
        // The hall only starts an intent, so the test builds the create screen itself from the
        // class name that intent carries.
        val create = Robolectric.buildActivity(Class.forName(form.component!!.className) as Class<Activity>, form).setup().get()
        button(create.window.decorView, "Create table").performClick()
        // A separately built activity does not return its result by itself, so the result code and
        // data are passed to the hall as onActivityResult would receive them.
        shadowOf(h).receiveResult(form, shadowOf(create).resultCode, shadowOf(create).resultIntent)
        Live.await("seated at the new table") { Live.tcpClient.dataProvider.myTable != null }
        // Once the player is seated, the hall must start the game activity that the game factory
        // names.
        Live.await("the game screen") { started(h)?.component?.className == AbstractGameFactory.getInstance().gameActivityClass.name }
    }

    @Test
    fun tableDialogPlaysWatchesAndSendsPaidTablesThroughTerms() {
        val h = hall()
        // Clicks the laid-out row of the tables list whose texts include the given player name.
        fun tap(player: String) {
            val rec = h.findViewById<ViewGroup>(R.id.tablesRecycler)
            (0 until rec.childCount).map { rec.getChildAt(it) }.first { player in texts(it) }.performClick()
        }
        tap("judy")
        dialogButton("Play").performClick()
        // Play on a paid table goes through the terms screen first.
        assertEquals(TermsActivity::class.java.name, started(h)!!.component!!.className)
        tap("gina")
        dialogButton("Watch").performClick()
        Live.await("watching") { Live.tcpClient.dataProvider.myTable?.tid == 1 }
        Live.await("the game screen") { started(h)?.component?.className == AbstractGameFactory.getInstance().gameActivityClass.name }
    }

    @Test
    fun tooFewTicketsOffersToBuy() {
        // This account cannot afford the paid table, so its dialog offers to buy tickets instead.
        val h = hall("bob")
        val rec = h.findViewById<ViewGroup>(R.id.tablesRecycler)
        (0 until rec.childCount).map { rec.getChildAt(it) }.first { "judy" in texts(it) }.performClick()
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Buy tickets", d.getButton(DialogInterface.BUTTON_POSITIVE).text)
    }

    @Test
    fun exitAsksSendsQuitAndReturnsToLogin() {
        val h = hall()
        Peer(server, data, "bob").use { bob ->
            drawer(h, "Exit")
            // Several dialogs may have been shown, so the exit dialog is picked by its logout
            // message.
            val d = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last { shadowOf(it).message == h.getString(R.string.logout_message) }
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Runs the work the button posted to the main looper before the checks below.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(LoginActivity::class.java.name, started(h)!!.component!!.className)
            assertTrue(h.isFinishing)
            // Waits for a message received by the peer whose first field is 3 and whose third
            // field is 1.
            Live.await("alice leaving the room") { bob.got.toList().any { it[0].toInt() == 3 && it[2].toInt() == 1 } }
        }
    }
}
