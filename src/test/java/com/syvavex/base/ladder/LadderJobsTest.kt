/*
 * Walks the ladder screens opened from the main hall drawer, logged in as bob against the StandIn
 * rule's server, checking texts, opened screens and server answers. ladder, menu and opened give
 * the navigation: the hall, a screen from its menu grid, and the screen an earlier click started.
 * row scrolls a RecyclerView to a position and waits for its holder, since only laid-out rows have
 * views to read. pickDate and pickTime answer the platform picker dialogs and idle the main looper
 * so their callbacks run before the next step.
 */
package com.syvavex.base.ladder

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gccolony.backgammon.AppTestRunner
import com.gccolony.backgammon.Live
import com.syvavex.base.R
import com.syvavex.base.ladder.graphicalReport.GraphicalReportActivity
import com.syvavex.base.ladder.presentation.activities.calc.LadderCalcActivity
import com.syvavex.base.ladder.presentation.activities.challengeChat.LadderChallengeChatActivity
import com.syvavex.base.ladder.presentation.activities.challengeCreate.LadderChallengeCreateActivity
import com.syvavex.base.ladder.presentation.activities.challengeList.LadderChallengeListActivity
import com.syvavex.base.ladder.presentation.activities.ladderPoints.LadderPointsActivity
import com.syvavex.base.ladder.presentation.activities.main.LadderHallActivity
import com.syvavex.base.ladder.presentation.activities.miniTourneys.MinitourneysActivity
import com.syvavex.base.ladder.presentation.activities.playerInfo.LadderPlayerInfoActivity
import com.syvavex.base.ladder.presentation.activities.rules.LadderRulesActivity
import com.syvavex.base.ladder.presentation.activities.search.LadderSearchActivity
import com.syvavex.base.ladder.presentation.activities.standings.LadderStandingsActivity
import com.syvavex.base.mainhall.HallJobsTest.Companion.texts
import com.syvavex.base.tournament.TournamentDetailsActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import androidx.test.platform.app.InstrumentationRegistry.getInstrumentation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.junit.ClassRule
import com.gccolony.backgammon.StandIn

/** The ladder from the main hall's drawer against the stand-in: hall, standings, search, report, player, calculators, points, challenges, rules. */
@RunWith(AppTestRunner::class)
class LadderJobsTest {
    companion object {
        @get:ClassRule @JvmStatic val standIn = StandIn()
    }

    /**
     * The RecyclerView with the given id in the activity.
     */
    private fun list(a: Activity, id: Int) = a.findViewById<RecyclerView>(id)

    /** The row at [p] of [list], scrolled into view. */
    private fun row(list: RecyclerView, p: Int): View {
        // Only a holder for a laid-out position exists, so the row is scrolled to and then waited
        // for.
        list.scrollToPosition(p)
        Live.await("row $p") { list.findViewHolderForAdapterPosition(p) != null }
        return list.findViewHolderForAdapterPosition(p)!!.itemView
    }

    /**
     * Waits for all 14 hall items and at least one laid-out child before returning.
     */
    private fun ladder(): LadderHallActivity {
        val a = Live.fromDrawer(Live.login("bob", "bob123"), R.string.MB_LADDER) as LadderHallActivity
        Live.await("the ladder") { list(a, R.id.ladderRecycleView).adapter?.itemCount == 14 && list(a, R.id.ladderRecycleView).childCount > 0 }
        return a
    }

    /** Opens the hall's menu, taps the button titled [title] and returns the screen it opens. */
    private fun menu(a: LadderHallActivity, title: Int): Activity {
        // Live.menu gives the grid of the hall's menu buttons.
        val grid = Live.menu(a.findViewById(R.id.menuButton))
        (0 until grid.childCount).map { grid.getChildAt(it) }.first { texts(it) == listOf(a.getString(title)) }.performClick()
        return Live.start(shadowOf(a).nextStartedActivity)
    }

    /**
     * Waits for a started intent without consuming it, then starts that activity.
     */
    private fun opened(from: Activity): Activity {
        Live.await("the next screen") { shadowOf(from).peekNextStartedActivity() != null }
        return Live.start(shadowOf(from).nextStartedActivity)
    }

    /**
     * Sets the date on the latest dialog, confirms and idles the main looper so the date callback
     * runs.
     */
    private fun pickDate(c: Calendar) = (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
        updateDate(c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH]); getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Same for the latest time picker, taking hour of day and minute from the calendar.
     */
    private fun pickTime(c: Calendar) = (ShadowDialog.getLatestDialog() as TimePickerDialog).run {
        updateTime(c[Calendar.HOUR_OF_DAY], c[Calendar.MINUTE]); getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The current time shifted by h hours; negative h goes back.
     */
    private fun inHours(h: Int) = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, h) }

    @Test
    fun hallShowsTopPlayersTourneysNewsAndClockAndItsMenuOpensTheScreens() {
        val a = ladder()
        val rows = list(a, R.id.ladderRecycleView)
        // Row 1 holds four rank and name pairs, with ranks 1, 6, 11 and 16.
        assertEquals(listOf("1", "carol", "6", "ivan", "11", "milo", "16", "quinn"), texts(row(rows, 1)))
        // Avatars are loaded after the row is shown, hence the wait.
        Live.await("the avatars") { row(rows, 5).findViewById<ImageView>(R.id.userAvatarCol4).drawable != null }
        // The clock shows a three-letter month, two-digit day, four-digit year, hour:minute and AM
        // or PM.
        assertTrue(a.findViewById<TextView>(R.id.ladderTimer).text.matches(Regex("\\w{3} \\d\\d \\d{4} \\d+:\\d\\d[AP]M")))
        // Row 8 is the next tourney with a countdown of two-digit minutes and seconds.
        Live.await("the countdown") { texts(row(rows, 8)).let { it[1] == "Evening Cup" && it[2].matches(Regex("\\d\\dmin:\\d\\d")) } }
        assertEquals("Weekend Open", texts(row(rows, 9))[1])
        assertTrue(texts(row(rows, 11))[0].endsWith("New monthly ticket prizes for the top 10 ladder players."))
        val screens = mapOf(R.string.STANDINGS_ITEM to LadderStandingsActivity::class.java, R.string.SEARCH_ITEM to LadderSearchActivity::class.java,
            R.string.GRAPHICAL_REPORTS_ITEM to GraphicalReportActivity::class.java, R.string.MY_STATS_ITEM to LadderPlayerInfoActivity::class.java,
            R.string.CALCULATORS_ITEM to LadderCalcActivity::class.java, R.string.CHALLENGES_ITEM to LadderChallengeListActivity::class.java)
        // Every menu title must open exactly the screen class it is paired with.
        for ((title, screen) in screens) assertEquals(screen, menu(a, title).javaClass)
        a.findViewById<View>(R.id.rulesButton).performClick()
        val rules = opened(a)
        assertTrue(rules is LadderRulesActivity)
        // The rules page loads in a WebView, checked by the end of its URL.
        assertTrue(shadowOf(rules.findViewById<WebView>(R.id.rules_content_web_view)).lastLoadedUrl.endsWith("/ladder_rules_p.shtml"))
    }

    @Test
    fun standingsOfEachKindAndReportForADateRange() {
        val a = ladder()
        val s = menu(a, R.string.STANDINGS_ITEM)
        val rows = list(s, R.id.standingsRecycleView)
        val firsts = mutableListOf<String>()
        // Picks each of the 8 standing kinds from the type dialog in turn.
        for (kind in 0 until 8) {
            s.findViewById<View>(R.id.typeStandingButton).performClick()
            val before = rows.adapter
            shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(kind)
            // A new adapter replaces the old one per kind, so the wait compares identity and also
            // wants more than a header row.
            Live.await("standings $kind") { rows.adapter !== before && rows.childCount > 1 }
            // The first player row's texts joined by spaces.
            firsts += texts(row(rows, 1)).joinToString(" ")
        }
        // The first six kinds show carol first with their own columns; the remaining two only have
        // to start with carol at rank 1.
        assertEquals(listOf("1 carol 300 0", "1 carol 190 300 0", "1 carol 63 300 0", "1 carol 300 0", "1 carol 110 70 30 0", "1 carol 9 30 0"), firsts.take(6))
        assertTrue(firsts.drop(6).all { it.startsWith("1 carol ") })
        // the stand-in's ladder has fewer than 1000 players, so the total leaves one range and hides its button
        assertEquals(View.INVISIBLE, s.findViewById<View>(R.id.topStandingButton).visibility)
        val r = menu(a, R.string.GRAPHICAL_REPORTS_ITEM)
        r.findViewById<View>(R.id.buttonPeriodFrom).performClick()
        // The report starts 20 days back.
        pickDate(inHours(-20 * 24))
        Live.await("the report") { list(r, R.id.graphicalRecycleView).adapter!!.itemCount == 7 }
        // Keeps only lowercase names, so the numbers in the row are dropped.
        assertEquals(listOf("carol", "gina"), texts(row(list(r, R.id.graphicalRecycleView), 1)).filter { it.matches(Regex("[a-z]+")) })
        assertEquals(listOf("alice", "hank"), texts(row(list(r, R.id.graphicalRecycleView), 6)).filter { it.matches(Regex("[a-z]+")) })
    }

    @Test
    fun searchOpensAPlayerWithStatsGamesAndPointsWhoseRowsOpenTourneys() {
        val search = menu(ladder(), R.string.SEARCH_ITEM)
        // Typing "ali" is enough to search; no button is pressed.
        search.findViewById<EditText>(R.id.searchPlayerEditText).setText("ali")
        Live.await("the matches") { list(search, R.id.searchPlayersRecycler)?.childCount == 1 }
        assertEquals(listOf("alice"), texts(list(search, R.id.searchPlayersRecycler)))
        list(search, R.id.searchPlayersRecycler).getChildAt(0).performClick()
        val p = opened(search)
        Live.await("alice's stats") { p.findViewById<TextView>(R.id.nickname).text == "alice" }
        val grid = list(p, R.id.recycler)
        // Stat rows are pairs of label and value.
        assertEquals(listOf("rank", "3"), texts(row(grid, 0)))
        assertEquals(listOf("week won/lost", "1 / 1"), texts(row(grid, 9)))
        assertEquals(listOf("tourneys games/won", "30 / 18"), texts(row(grid, 13)))
        // Of grid rows 20 to 29, the first texts that look like dates are removed, leaving
        // opponent, result and two scores per game.
        assertEquals(listOf("hank", "Won", "4", "3", "gina", "Lost", "3", "2"), (20 until 30).map { texts(row(grid, it))[0] }.filter { !it.matches(Regex("\\w{3} \\d.*")) })
        // bob already has a challenge with alice: challenge.plx refuses, and the button says why
        Live.await("the refusal") { p.findViewById<View>(R.id.challengeButton).performClick()
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text == "You already have a challenge with alice" }
        // After dismissing the refusal no screen has been started.
        ShadowDialog.getLatestDialog().dismiss()
        assertEquals(null, shadowOf(p).peekNextStartedActivity())
        // Row 1 of the stats opens the points statement.
        row(grid, 1).performClick()
        val points = opened(p)
        assertTrue(points is LadderPointsActivity)
        val statement = list(points, R.id.content_recycler)
        Live.await("the statement") { statement?.adapter?.itemCount == 6 }
        // The row's first text is left out; the rest give the tourney name and its three numbers.
        assertEquals(listOf("Morning Knockout", "1", "38", "5"), texts(row(statement, 3)).drop(1))
        row(statement, 3).findViewById<View>(R.id.status).performClick()
        val details = opened(points)
        assertTrue(details is TournamentDetailsActivity)
        Live.await("the tournament") { details.findViewById<TextView>(R.id.descriptionView).text == "Knockout, 5-point matches." }
        // Row 5 is a mini tourney, so its status opens MinitourneysActivity instead of tourney
        // details.
        row(statement, 5).findViewById<View>(R.id.status).performClick()
        val mini = opened(points)
        assertTrue(mini is MinitourneysActivity)
        // The mini tourney page is a WebView, the first child of the content view, loaded for tid
        // 77.
        assertTrue(shadowOf(mini.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView).lastLoadedUrl.endsWith("/show_mt.plx?tid=77"))
    }

    @Test
    fun calculatorsProjectRatingAndRankFromTheOwnData() {
        val c = menu(ladder(), R.string.CALCULATORS_ITEM)
        // The own rating is filled in from bob's ladder data.
        Live.await("the own rating") { c.findViewById<EditText>(R.id.myRating).text.toString() == "1640" }
        c.findViewById<EditText>(R.id.theirRating).setText("1800")
        c.findViewById<View>(R.id.makeCalcBtn).performClick()
        // Against 1800 a win takes 1640 to 1663, 23 points up.
        assertEquals("if you WIN your rating will be: 1663", c.findViewById<TextView>(R.id.winResult).text.toString())
        // A loss takes 1640 to 1631, 9 points down.
        assertEquals("if you LOSE your rating will be: 1631", c.findViewById<TextView>(R.id.loseResult).text.toString())
        c.findViewById<RadioGroup>(R.id.calcGroup).check(R.id.rankRadioBtn)
        // Switching to rank mode fills in bob's rank, 5.
        assertEquals("5", c.findViewById<EditText>(R.id.myRank).text.toString())
        c.findViewById<EditText>(R.id.theirRank).setText("2")
        c.findViewById<View>(R.id.makeCalcBtn).performClick()
        // Beating rank 2 from rank 5 projects rank 3, and losing keeps rank 5.
        assertEquals("if you WIN your rank will be: 3", c.findViewById<TextView>(R.id.winResult).text.toString())
        assertEquals("if you LOSE your rank will be: 5", c.findViewById<TextView>(R.id.loseResult).text.toString())
    }

    @Test
    fun challengeATopPlayerThenChatRescheduleAndWithdraw() {
        val a = ladder()
        // The name in the first column of row 1 is carol, at rank 1.
        row(list(a, R.id.ladderRecycleView), 1).findViewById<View>(R.id.userNameCol1).performClick()
        val carol = opened(a)
        Live.await("carol's info") { carol.findViewById<TextView>(R.id.nickname).text == "carol" }
        // the button acts once challenge.plx has answered
        Live.await("the challenge form") { carol.findViewById<View>(R.id.challengeButton).performClick(); shadowOf(carol).peekNextStartedActivity() != null }
        val create = opened(carol)
        assertTrue(create is LadderChallengeCreateActivity)
        create.findViewById<View>(R.id.chooseTimeButton).performClick()
        // A meeting 30 hours ahead; the date is picked first, then the time.
        val meet = inHours(30)
        pickDate(meet); pickTime(meet)
        // opening the date dialog again and cancelling it keeps the time picked
        create.findViewById<View>(R.id.chooseTimeButton).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // The note becomes the first message of the challenge chat.
        create.findViewById<EditText>(R.id.noteET).setText("Top spot?")
        create.findViewById<View>(R.id.challengeButton).performClick()
        val challenges = opened(create)
        assertTrue(challenges is LadderChallengeListActivity)
        // The list holds 4 challenges once the new one is in.
        Live.await("the challenges") { list(challenges, R.id.content).adapter!!.itemCount == 4 }
        val rows = list(challenges, R.id.content)
        // The new challenge is the last row, index 3.
        val n = rows.adapter!!.itemCount - 1
        assertEquals("carol vs. bob", texts(row(rows, n))[0])
        row(rows, n).performClick()
        val chat = opened(challenges)
        assertTrue(chat is LadderChallengeChatActivity)
        val talks = list(chat, R.id.messageRecycler)
        fun shown(id: Int) = chat.findViewById<TextView>(id).text.toString()
        // Formats a time the way the chat shows it, using Locale.US for month names and AM or PM.
        fun wall(c: Calendar) = SimpleDateFormat("MMM dd yyyy h:mma", Locale.US).format(c.time)
        Live.await("the talk") { talks.adapter!!.itemCount == 1 }
        assertTrue(texts(row(talks, 0)).containsAll(listOf("bob", "Top spot?")))
        // The chat status names the challenger first, unlike the list row.
        assertEquals("Pending: bob vs. carol", shown(R.id.statusValue))
        assertEquals(wall(meet), shown(R.id.challengeTime))
        chat.findViewById<EditText>(R.id.message_et).setText("Tomorrow evening?")
        chat.findViewById<View>(R.id.sendButton).performClick()
        // A sent note adds a second message and empties the input field.
        Live.await("the sent note") { talks.adapter!!.itemCount == 2 && shown(R.id.message_et).isEmpty() }
        assertTrue(texts(row(talks, 1)).contains("Tomorrow evening?"))
        // rescheduling takes 5 hours to 7 days ahead
        val later = inHours(24 * 6)
        chat.findViewById<View>(R.id.changeTimeButtnon).performClick()
        pickDate(later); pickTime(later)
        // The shown time changes once the server accepts it.
        Live.await("the new time") { shown(R.id.challengeTime) == wall(later) }
        chat.findViewById<View>(R.id.withDrawButton).performClick()
        // Withdrawing closes the chat.
        Live.await("leaving the chat") { chat.isFinishing }
        // Pausing and resuming the list reloads it so the row shows the new status.
        getInstrumentation().run { callActivityOnPause(challenges); callActivityOnResume(challenges) }
        // The second text of the same row becomes "Withdrawn".
        Live.await("the withdrawn state") { texts(row(rows, n))[1] == "Withdrawn" }
    }
}
