/*
 * Checks the calculations behind the ladder screens by creating the activities and the Timer
 * directly and calling their methods, with no server involved. Each test pins one rule to expected
 * strings or millisecond gaps: the countdown text, the rating and rank a win or loss would give,
 * and how far ahead a challenge or a reschedule may be placed. The default time zone is switched
 * to UTC before every test and put back after it, so the hour arithmetic is not shifted by
 * daylight saving.
 */
package com.syvavex.base.ladder

import com.syvavex.base.ladder.presentation.activities.calc.LadderCalcActivity
import com.syvavex.base.ladder.presentation.activities.challengeChat.LadderChallengeChatActivity
import com.syvavex.base.ladder.presentation.activities.challengeCreate.LadderChallengeCreateActivity
import com.syvavex.base.ladder.utils.Timer
import java.util.Date
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import com.gccolony.backgammon.AppTestRunner

/** The rules the ladder screens compute: countdown, calculators and the challenge time windows. */
@RunWith(AppTestRunner::class)
class LadderRulesTest {
    private val zone = TimeZone.getDefault()
    private val hour = 3_600_000L

    @Before
    fun noDaylightSaving() = TimeZone.setDefault(TimeZone.getTimeZone("UTC"))

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /**
     * Compares two millisecond values within one minute, which leaves room for the clock to move
     * between the activity's reading and the test's own.
     */
    private fun near(expected: Long, actual: Long) = assertEquals(expected.toDouble(), actual.toDouble(), 60_000.0)

    /**
     * Builds the calculator activity without a lifecycle and fills the fields the formulas read:
     * games, wins, losses and an opponents' average of 1500.
     */
    private fun calc(games: Double, won: Double, lost: Double) = LadderCalcActivity().apply {
        xNGames = games; xNWins = won; xNLost = lost; xAvgOppRating = 1500
    }

    @Test
    fun tourneyCountdown() {
        val now = Date()
        // 3,725,500 ms is 1 h 2 min 5.5 s, and the half second is dropped from the seconds field.
        assertEquals("1hr:02min:05", Timer().getTime(Date(now.time + 3_725_500), now))
        // 90,061,500 ms is 25 h 1 min 1.5 s; at that length the text is only the whole day count.
        assertEquals("1 day", Timer().getTime(Date(now.time + 90_061_500), now))
        // A target already passed, here by one second, gives the word Finish instead of a
        // countdown.
        assertEquals("Finish", Timer().getTime(Date(now.time - 1000), now))
    }

    @Test
    fun expectedScoreUsesTheRatingGapOver400() {
        // With 30 games played, the asserted values fit a change of 32 × (result − expected),
        // where expected = 1 / (1 + 10^((opponent − player) / 400)); equal ratings give ±16.
        val c = calc(30.0, 15.0, 15.0)
        assertEquals("2016", c.getWinRatingValue("2000", "2000"))
        assertEquals("1984", c.getLoseRatingValue("2000", "2000"))
        // Against 2400 the expected score is 1 / (1 + 10) ≈ 0.091, so a win adds 32 × 0.909 ≈ 29
        // and gives 2029; the loss to 1600 mirrors this and gives 1971.
        assertEquals("2029", c.getWinRatingValue("2000", "2400"))
        assertEquals("1971", c.getLoseRatingValue("2000", "1600"))
        // A player rating under 1000 returns a message string instead of a number.
        assertEquals("Rating must be > 1000", c.getWinRatingValue("900", "2000"))
    }

    /**
     * With 10 games the result follows the provisional formula rather than the expected-score one:
     * 1509.09 + 109.09 = 1618.18, shown as 1618.
     */
    @Test
    fun provisionalRatingAddsFourHundredTimesTheWinMargin() {
        // opponents' average (1500 * 10 + 1600) / 11 = 1509, plus 400 * (7 - 4) / 11
        assertEquals("1618", calc(10.0, 6.0, 4.0).getWinRatingValue("1600", "1600"))
    }

    @Test
    fun rankProjection() {
        val c = calc(30.0, 15.0, 15.0)
        // A win moves rank 10 halfway toward the opponent's 4, which gives 7; at 5 against 4 the
        // half step of 0.5 still moves one place, so the half gap is rounded up.
        assertEquals("7", c.getWinRankValue("10", "4"))
        assertEquals("4", c.getWinRankValue("5", "4"))
        // A player already ranked above the opponent (3 against 8) keeps the same rank after a
        // win.
        assertEquals("3", c.getWinRankValue("3", "8"))
        // A loss moves the player down by the same rounded-up half gap: 4 against 10 becomes 7,
        // and 4 against 5 becomes 5.
        assertEquals("7", c.getLoseRankValue("4", "10"))
        assertEquals("5", c.getLoseRankValue("4", "5"))
        // Equal ranks return a message string.
        assertEquals("Ranks cannot be equal", c.getLoseRankValue("4", "4"))
    }

    @Test
    fun challengeIsSet24To48HoursAhead() {
        val a = LadderChallengeCreateActivity()
        // The test takes its now from the calendar that initCalendar filled, so the 24 to 48 hour
        // window is measured from the activity's own reading.
        a.initCalendar()
        val now = a.c.timeInMillis
        near(24 * hour, a.getMinTime() - now)
        near(48 * hour, a.getMaxTime() - now)
    }

    @Test
    fun rescheduleIs5HoursTo7DaysAhead() {
        val a = LadderChallengeChatActivity()
        a.initCalendar()
        // Here the window is measured from the system clock read just after initCalendar, and the
        // one-minute slack covers the gap between the two readings.
        val now = System.currentTimeMillis()
        near(5 * hour, a.minTime - now)
        near(7 * 24 * hour, a.maxTime - now)
    }
}
