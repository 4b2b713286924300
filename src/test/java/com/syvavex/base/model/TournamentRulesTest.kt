/*
 * Tournament objects are built three ways: from a Gson-parsed list row, from TournamentData made
 * by data, and from JSON. data sets a start time relative to now. brackets builds the JSON around
 * a grid fragment for a chosen pairing type.
 */
package com.syvavex.base.model

import com.google.gson.Gson
import com.syvavex.base.data.model.tournament.TournamentData
import com.syvavex.base.data.model.tournament.TournamentResponse
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.gccolony.backgammon.AppTestRunner

/** The rules Tournament computes: status, countdown, order, prizes and the three bracket kinds. */
@RunWith(AppTestRunner::class)
class TournamentRulesTest {
    /**
     * Start times are written as these rows carry them, in New York time to the minute, so seconds
     * are dropped.
     */
    private val serverTime = SimpleDateFormat("MMM dd yyyy h:mma", Locale.US).apply { timeZone = TimeZone.getTimeZone("America/New_York") }

    private fun data(status: String, startInMinutes: Long) = TournamentData(
        startTime = serverTime.format(Date(System.currentTimeMillis() + startInMinutes * 60_000)),
        name = "Cup", timeControl = "5/30/0", status = status, pairingType = 1, tourneyID = 7, entryFee = 2)

    private fun brackets(pairing: Int, grid: String) = Tournament(1L).apply {
        updateWithJson(JSONObject("""{"TOURNEY":{"Status":"S","Name":"Cup","Description":"","TimeControl":"5/30/0",
            "StartTime":"Jan 05 2024 7:30PM","PairingType":$pairing,"Director":9,"TourneyID":7,"EntryFee":2,"ExtraBonus":"0",
            "FirstPrizeAmt":"1.001","SecondPrizeAmt":"0.509","Host":"127.0.0.1","Port":15040},
            "COMPETITORS":[["ann",1700,1],["bob",1600,2],["cid",1500,3]],$grid}"""))
    }

    @Test
    fun listRowFromTheServerBecomesATournament() {
        val row = """{"P":[{"TourneyID":501,"Name":"Evening Cup","MobileName":"Evening Cup","TimeControl":"5/30/0",
            "StartTime":"Jan 05 2024 7:30PM","Status":"P","PairingType":1,"EntryFee":2,"ExtraBonus":"5.00","Host":"127.0.0.1","Port":15040}]}"""
        val t = Tournament(Gson().fromJson(row, TournamentResponse::class.java).p!![0])
        assertEquals(501L, t.tourneyId)
        assertEquals(Tournament.Status.PENDING, t.status)
        assertEquals(Tournament.PairingType.SINGLE_ELIMINATION, t.pairingType)
        assertEquals("127.0.0.1:15040", "${t.host}:${t.port}")
        // The time control "5/30/0" renders as minutes plus seconds, with a trailing space the
        // assertion keeps.
        assertEquals("5 min + 30 s ", t.timeControl)
    }

    @Test
    fun statusComesFromTheServerLetter() {
        assertEquals(Tournament.Status.STARTED, Tournament(data("S", -5)).status)
        assertEquals(Tournament.Status.FINISHED, Tournament.Status.fromServerVal('F'))
        assertNull(Tournament.Status.fromServerVal('X'))
    }

    @Test
    fun countdownShowsDaysOrHoursMinutesSeconds() {
        val t = Tournament(1L)
        // The extra 5 s keeps the value above two days while time passes before getStartsIn runs.
        t.startTime = Date(System.currentTimeMillis() + 2 * 86_400_000L + 5_000)
        assertEquals("2 days", t.getStartsIn())
        t.startTime = Date(System.currentTimeMillis() + 3_725_500)
        // 3,725,500 ms is 1 h, 2 min and 5.5 s, and the extra half second keeps the seconds at 05
        // during the call.
        assertEquals("1h:02m:05", t.getStartsIn())
        assertEquals("In progress", Tournament(data("S", -5)).getStartsIn())
        // A set finish time takes over from the countdown.
        t.finishTime = Date()
        assertEquals("Finished", t.getStartsIn())
    }

    @Test
    fun pendingComeFirstAndFinishedNewestFirst() {
        // Pending tournaments come first with the soonest start first, then started ones, then
        // finished ones newest first. So the one finished an hour ago precedes the one from ten
        // hours ago.
        val sorted = listOf(data("F", -600), data("S", -5), data("P", 60), data("F", -60), data("P", 10)).map { Tournament(it) }.sorted()
        assertEquals(listOf("P", "P", "S", "F", "F"), sorted.map { it.status!!.name.substring(0, 1) })
        assertTrue(sorted[0].startTime!!.before(sorted[1].startTime))
        assertTrue(sorted[3].startTime!!.after(sorted[4].startTime))
    }

    @Test
    fun singleEliminationWithByeAndPrizesRounding() {
        val t = brackets(1, """"WINNERS":[[{"0":"ann","1":"bob","W":"ann"},{"0":"cid","1":"bye","W":"cid"}],[{"0":"ann","1":"cid","W":null}]]""")
        val grid = t.grid as Tournament.SingleElimGrid
        assertEquals(2, grid.levelsCount)
        assertEquals("bob", grid.getMatches(0)[0].looser!!.name)
        // The "bye" slot has no competitor and reports participant id -1.
        assertEquals(-1L, grid.getMatches(0)[1].getParticipantId(1))
        // A null "W" leaves the second-round match without a winner.
        assertNull(grid.getMatches(1)[0].winner)
        // The JSON gives "1.001" and "0.509" as prize amounts, and the test expects these two
        // formatted values.
        assertEquals("1.01/0.50", "${t.firstPrizeValue}/${t.secondPrizeValue}")
    }

    @Test
    fun doubleEliminationFinalGetsAChampionLevel() {
        val t = brackets(2, """"WINNERS":[[{"0":"ann","1":"bob","W":"ann"}]],"LOSERS":[[{"0":"bob","1":"cid","W":"bob"}]],"FINAL":{"0":"ann","1":"bob","W":"bob"}""")
        val finals = (t.grid as Tournament.DoubleElimGrid).finalsBracket
        // The FINAL match adds a second level whose single entry carries the final's winner.
        assertEquals(2, finals.levelsCount)
        assertEquals("bob", finals.getMatches(1)[0].winner!!.name)
    }

    @Test
    fun roundRobinGridIsRowAgainstColumn() {
        val t = brackets(4, """"RIVALS":{"1":{"Score":2,"Opponents":{"2":1,"3":1}},"3":{"Score":0,"Opponents":{"1":0}}}""")
        val grid = t.grid as Tournament.RoundRobinGrid
        // Rows and columns follow the competitor order, so RIVALS key "1" is row 0 and opponent
        // "3" is column 2. ann scored 1 against cid, and cid scored 0 against ann.
        assertEquals(1, grid.grid[0][2])
        assertEquals(0, grid.grid[2][0])
        // Key "2" has no RIVALS entry, so bob's row stays null.
        assertNull(grid.grid[1][0])
        assertEquals(2, grid.scores[0])
    }
}
