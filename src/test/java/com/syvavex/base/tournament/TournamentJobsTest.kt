/*
 * Runs the tournament screens end to end against the StandIn rule, starting each test from a live
 * login in the main hall. The private helpers chain the steps. list() opens the tournaments list
 * from the drawer and waits for its rows. details() launches whatever activity the previous screen
 * started and expects the tournament details. The tests then drive the list sections, the
 * calculator page, the bracket grids, the hall banner, signing up and withdrawing, and entering a
 * tournament room. Tests read only the data the StandIn rule supplies, plus one fee that the class
 * rule overrides.
 */
package com.syvavex.base.tournament

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import android.webkit.WebView
import com.gccolony.backgammon.AppTestRunner
import com.gccolony.backgammon.Live
import com.syvavex.base.R
import com.syvavex.base.mainhall.HallJobsTest
import com.syvavex.base.mainhall.MainHallActivity
import com.syvavex.base.model.Tournament
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.junit.ClassRule
import com.gccolony.backgammon.StandIn

/** Tournaments from the main hall against the stand-in: list, banner, details, signup, room and calculator. */
@RunWith(AppTestRunner::class)
class TournamentJobsTest {
    companion object {
        /**
         * The StandIn block runs once for the whole class and raises tourney 502's fee to 90.
         * signupWithdrawAndErrors depends on that fee to reach the offer to buy tickets.
         */
        @get:ClassRule @JvmStatic val standIn = StandIn {
            // the Weekend Open costs more tickets than anyone has here
            it.tourneys.first { t -> t.id == 502L }.fee = 90
        }
    }

    /**
     * Opens the tournaments screen from the hall's drawer and returns its ListView once the data
     * has arrived, so callers can click rows at fixed positions.
     */
    private fun list(hall: Activity): ListView {
        val list = Live.fromDrawer(hall, R.string.tournaments)
        assertTrue(list is TournamentsListActivity)
        // The list is the first child of the content frame, not a view with an id, so it is
        // reached by position.
        val view = list.window.decorView.findViewById<View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0) as ListView }
        // The 8 entries are three null section headers and five tournaments, as the first test
        // lists them. The childCount check makes sure rows are laid out before getChildAt is used.
        Live.await("the tournaments") { view.adapter.count == 8 && view.childCount > 0 }
        return view
    }

    /**
     * Expects the caller to have just triggered a launch: it takes the next intent started by that
     * activity and runs it as the details screen.
     */
    private fun details(from: Activity): TournamentDetailsActivity {
        val intent: Intent = shadowOf(from).nextStartedActivity
        return Live.start(intent) as TournamentDetailsActivity
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun listHasThreeSectionsAndARowOpensItsDetailsAndCalculator() {
        val view = list(Live.login("bob", "bob123"))
        // Section headers come back from the adapter as null items, which map to null here and
        // mark where each section starts.
        val rows = (0 until view.adapter.count).map { (view.adapter.getItem(it) as Tournament?)?.mobileName }
        assertEquals(listOf(null, "Evening Cup", "Weekend Open", null, "Round Robin Four", null, "Morning Knockout", "Double Trouble"), rows)
        // Position 1 is the first tournament, under the first header. Its id is checked as 501
        // below.
        view.performItemClick(view.getChildAt(1), 1, 0)
        val d = details(view.context as Activity)
        assertEquals(501L, (d.intent.getSerializableExtra("tournament") as Tournament).tourneyId)
        // The calculator button sits on the list row itself, so the next started activity is taken
        // from the list screen, not from the details.
        view.getChildAt(1).findViewById<View>(R.id.calculateButton).performClick()
        val calc = Live.start(shadowOf(view.context as Activity).nextStartedActivity)
        assertTrue(calc is TournamentCalculatorActivity)
        assertTrue(shadowOf(calc.findViewById<WebView>(R.id.webview)).lastLoadedUrl.endsWith("/cgi-bin/calc.plx?fee=2&ps=1"))
        // The shadowed WebView does not render, so the page is fetched directly from the URL it
        // loaded. The page also serves as the assertion message when it fails.
        val page = java.net.URL(shadowOf(calc.findViewById<WebView>(R.id.webview)).lastLoadedUrl).readText() // the stand-in's page
        assertTrue(page, "single elimination" in page && "<td>8</td><td>7</td><td>16.00</td><td>11.20</td><td>4.80</td>" in page)
    }

    @Test
    fun doubleEliminationDetailsDrawTheWinnersLosersAndFinalGrids() {
        val view = list(Live.login("erin", "erin123"))
        // The row is found by name, so this test does not depend on where the double elimination
        // entry sits among the sections.
        val at = (0 until view.adapter.count).first { (view.adapter.getItem(it) as Tournament?)?.mobileName == "Double Trouble" }
        view.performItemClick(null, at, 0)
        val d = details(view.context as Activity)
        val grids = listOf(R.id.winnersGraphView, R.id.losersGraphView, R.id.finalsGraphView).map { d.findViewById<TournamentGridView>(it) }
        // The grids fill in asynchronously. All three must be visible and hold a grid before their
        // levels are compared.
        Live.await("the three grids") { grids.all { it.visibility == View.VISIBLE && it.grid != null } }
        assertEquals(listOf(3, 5, 2), grids.map { it.grid.levelsCount })
        // The losers grid's level 3 has exactly one match, and single() fails if it has more.
        assertEquals(listOf("hank", "ivan"), grids[1].grid.getMatches(3).single().let { m -> listOf(m.getParticipant(0)!!.name, m.getParticipant(1)!!.name) })
        assertEquals("gina", grids[2].grid.getMatches(1).single().getParticipant(0)!!.name)
    }

    @Test
    fun bannerShowsTheTournamentStartingSoonAndDetailsShowItsBrackets() {
        val hall = Live.login("carol", "carol123")
        // tournamentBanner is a private field of the hall, so it is read through reflection.
        val banner = MainHallActivity::class.java.getDeclaredField("tournamentBanner").apply { isAccessible = true }.get(hall) as TournamentCell
        Live.await("the banner") { banner.visibility == View.VISIBLE }
        assertEquals("Evening Cup", banner.findViewById<TextView>(R.id.nameView).text.toString())
        banner.performClick()
        val d = details(hall)
        Live.await("the brackets") { d.findViewById<View>(R.id.winnersGraphView).visibility == View.VISIBLE }
        assertEquals("Daily knockout, 5-point matches.", text(d, R.id.descriptionView))
        // The trailing space is part of the rendered text, and the comparison is exact.
        assertEquals("5 min + 30 s ", text(d, R.id.timeControlView))
        assertEquals("carol", text(d, R.id.login))
        // The login field shows the logged-in player, and the button offers signup because this
        // player has not joined yet.
        assertEquals(d.getString(R.string.tournament_signup), text(d, R.id.signupButton))
    }

    @Test
    fun signupWithdrawAndErrors() {
        val view = list(Live.login("alice", "alice123"))
        view.performItemClick(view.getChildAt(1), 1, 0)
        val d = details(view.context as Activity)
        val button = d.findViewById<TextView>(R.id.signupButton)
        // The button label tracks the server's signup state. Each step waits for the label before
        // clicking again.
        Live.await("the signup button") { button.text == d.getString(R.string.tournament_signup) }
        button.performClick()
        Live.await("the withdraw button") { button.text == d.getString(R.string.tournament_withdraw) }
        // within the hour before the start a withdrawal warns of losing half the fee, and goes on when confirmed
        button.performClick()
        // The warning is found through the latest dialog's message view, compared with the string
        // resource.
        Live.await("the warning") { (ShadowDialog.getLatestDialog() as? android.app.AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text == d.getString(R.string.tournament_error_loose_half) }
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        Live.await("the signup button again") { button.text == d.getString(R.string.tournament_signup) }
        // too few tickets offers to buy them; the button stays usable
        view.performItemClick(view.getChildAt(2), 2, 0)
        val open = details(view.context as Activity)
        val signup = open.findViewById<TextView>(R.id.signupButton)
        Live.await("the Weekend Open") { signup.text == open.getString(R.string.tournament_signup) }
        signup.performClick()
        Live.await("the offer to buy") { (ShadowDialog.getLatestDialog() as? android.app.AlertDialog)?.getButton(android.app.AlertDialog.BUTTON_POSITIVE)?.text == open.getString(R.string.buy_tickets) }
        // The buy offer is a dialog, so the signup button is not hidden or disabled by the
        // refusal.
        assertEquals(View.VISIBLE, signup.visibility)
    }

    @Test
    fun enteringTheRoomReconnectsToTheTournamentAndLeavingReturns() {
        val view = list(Live.login("bob", "bob123"))
        val hall = view.context as Activity
        // Row 4 is the round robin in the second section, which opens the room this test enters.
        view.performItemClick(view.getChildAt(4), 4, 0)
        val d = details(hall)
        Live.await("the enter button") { d.findViewById<View>(R.id.enterRoomButton).visibility == View.VISIBLE }
        d.findViewById<View>(R.id.enterRoomButton).performClick()
        // Entering the room starts the main hall again rather than a separate room screen.
        val room = shadowOf(d).nextStartedActivity
        assertEquals(MainHallActivity::class.java.name, room.component!!.className)
        // The client reconnects on its own. The wait ends once the same player is logged in over a
        // connected socket.
        Live.await("the room's session") { Live.tcpClient.dataProvider.currentPlayer?.name == "bob" && Live.tcpClient.socket?.isConnected == true }
        assertEquals(503L, Live.tcpClient.dataProvider.tournament!!.tourneyId)
        assertEquals("127.0.0.1", Live.tcpClient.socket!!.inetAddress.hostAddress)
        // the hall shows the room: its tournaments item opens the room's details, and a new table takes the room's time control (3/20/0)
        val roomHall = Live.start(room)
        assertEquals(503L, (Live.fromDrawer(roomHall, R.string.tournaments).intent.getSerializableExtra("tournament") as Tournament).tourneyId)
        // ruleTime is private and set once the room's rules arrive. The create-table form reads
        // it, so the form is opened only after it is non-null.
        Live.await("the room's time control") { MainHallActivity::class.java.getDeclaredField("ruleTime").apply { isAccessible = true }.get(roomHall) != null }
        HallJobsTest.drawer(roomHall, roomHall.getString(R.string.menu_create_table))
        val form = shadowOf(roomHall).nextStartedActivity
        assertEquals(listOf("3", "20", "0"), listOf("RULE_POINTS", "RULE_TIME", "RULE_GAMETYPE").map { form.getStringExtra(it) })
        val create = Live.start(form)
        HallJobsTest.button(create.window.decorView, "Create table").performClick()
        // Robolectric does not return results between activities, so the form's result code and
        // intent are handed to the hall by hand.
        shadowOf(roomHall).receiveResult(form, shadowOf(create).resultCode, shadowOf(create).resultIntent)
        Live.await("seated at the room's table") { Live.tcpClient.dataProvider.myTable != null }
        assertEquals(listOf(3, 20), Live.tcpClient.dataProvider.myTable!!.opt.let { listOf(it.maxPoints, it.timePerMove) })
        // Leaving the room clears the tournament at once, with no wait, so the check right after
        // the click holds.
        d.findViewById<View>(R.id.exitRoomButton).performClick()
        assertEquals(null, Live.tcpClient.dataProvider.tournament)
    }
}
