/*
 * Exercises the data provider's join checks and the list comparators. Tables are placed in the
 * provider with a chosen cost and invite-only flag, and the balance is set on HTTPClient's current
 * user info. Frames the client sends are captured and rendered as short strings. Join results,
 * started screens and those strings show which joins are refused, routed through the terms screen
 * or sent at once.
 */
package com.syvavex.base.mainhall

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import com.syvavex.base.SentFrames
import com.syvavex.base.authorization.activities.TermsActivity
import com.syvavex.base.domain.helpers.SendMessageHelper.JoinMode
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.httpserver.HTTPUserInfo
import com.syvavex.base.mainhall.old.PlayerTableHeader
import com.syvavex.base.model.Player
import com.syvavex.base.model.TableOptions
import com.syvavex.base.utils.ComparatorFields
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import com.gccolony.backgammon.AppTestRunner
import org.robolectric.Shadows.shadowOf

/** Join checks (invite-only, funds, terms) and sorting by the header's fields. */
@RunWith(AppTestRunner::class)
class HallRulesTest {
    private val dp by lazy { BaseApplication.getInstance().connectManager.tcpClient!!.dataProvider }
    /**
     * Lazy, so capturing starts at first use; tests that read frames call clear first to drop
     * anything sent earlier.
     */
    private val frames by lazy { SentFrames.capture() }
    private val activity by lazy { Robolectric.buildActivity(AppCompatActivity::class.java).setup().get() }
    private val money = Player.Flag.MONEY.value

    private fun table(tid: Int, cost: Int = 0, inviteOnly: Boolean = false) = dp.run {
        joinTable(tid, TableOptions.Builder().create().also { it.cost = cost; it.inviteOnly = inviteOnly })
        // joinTable with options must leave the table in the provider, or the !! throws.
        getTable(tid)!!
    }

    private fun balance(tickets: Float) {
        HTTPClient.instance.currentUserInfo = HTTPUserInfo().apply { flags = money.toLong(); accountBalance = tickets }
    }

    /**
     * Each frame becomes its first byte, then bytes 1 and 2 as one big-endian number, then byte 3.
     * A frame starting 2, 0, 3, 0 reads "2 3 0".
     */
    private fun joins() = frames.map { "${it[0]} ${(it[1].toInt() shl 8) or (it[2].toInt() and 0xff)} ${it[3]}" }

    @Test
    fun joinRefusesInviteOnlyAndTooPoorAndSendsTicketTablesThroughTerms() {
        frames.clear()
        table(1, inviteOnly = true)
        table(2, cost = 10)
        table(3)
        balance(4f)
        // Table 1 is refused as invite-only, and table 2 is refused with a balance of 4 against a
        // cost of 10. Neither refusal starts a screen.
        assertFalse(dp.joinTable(activity, 1, JoinMode.PLAY, false, null))
        assertFalse(dp.joinTable(activity, 2, JoinMode.PLAY, false, null))
        assertNull(shadowOf(activity).nextStartedActivity)
        balance(5f)
        // With a balance of 5 the join still returns false, but it is handed to the terms screen
        // with the table id as an extra.
        assertFalse(dp.joinTable(activity, 2, JoinMode.PLAY, false, null))
        val terms = shadowOf(activity).nextStartedActivity
        assertEquals(TermsActivity::class.java.name, terms.component!!.className)
        assertEquals(2, terms.getIntExtra("table_id", -1))
        assertTrue(dp.joinTable(activity, 3, JoinMode.PLAY, false, null))
        // Only the free table's join was sent; the refusals and the terms hand-off send nothing.
        assertEquals(listOf("2 3 0"), joins())
    }

    @Test
    fun acceptingTheTermsJoinsTheTicketTableAndCloses() {
        table(2, cost = 10)
        balance(10f)
        frames.clear()
        val terms = Robolectric.buildActivity(TermsActivity::class.java, Intent().putExtra("table_id", 2)).setup().get()
        terms.findViewById<View>(R.id.acceptButton).performClick()
        assertTrue(terms.isFinishing)
        assertEquals(listOf("2 2 0"), joins())
    }

    @Test
    fun ticketOrderPutsBiggestBetFirstAndFreeTablesByNumber() {
        val tables = listOf(table(4), table(1, cost = 2), table(2), table(3, cost = 10))
        // Paid tables come first by falling cost (tid 3 at 10, tid 1 at 2), then free ones by
        // ascending tid, 2 before 4.
        assertEquals(listOf(3, 1, 2, 4), tables.sortedWith(ComparatorFields().comparatorTicket).map { it.tid })
    }

    @Test
    fun playerHeadersSortAndTheSecondTapReverses() {
        val players = listOf(Player(1, "b", 1600, 0, false, false, 0), Player(2, "a", 1400, 0, false, false, 0),
            Player(3, "c", 1500, money, false, false, 0))
        val fields = ComparatorFields()
        assertEquals(listOf(2, 3, 1), players.sortedWith(fields.comparatorRating).map { it.pid })
        // Name order is expected to put pid 3 ("c", the only MONEY-flagged player) before a and b.
        assertEquals(listOf(3, 2, 1), players.sortedWith(fields.comparatorPlayerName).map { it.pid })
        val header = LayoutInflater.from(activity).inflate(R.layout.chat_players_table_header, null) as PlayerTableHeader
        var changes = 0
        header.addOnComparatorChangedListener { changes++ }
        // The first tap on a header sorts ascending, as comparatorRating does; a second tap on the
        // same header reverses it.
        header.findViewById<View>(R.id.player_rate_header).performClick()
        assertEquals(listOf(2, 3, 1), players.sortedWith(header.header).map { it.pid })
        header.findViewById<View>(R.id.player_rate_header).performClick()
        assertEquals(listOf(1, 3, 2), players.sortedWith(header.header).map { it.pid })
        header.findViewById<View>(R.id.player_name_header).performClick()
        assertEquals(listOf(3, 2, 1), players.sortedWith(header.header).map { it.pid })
        // Each of the three taps fires the comparator-changed listener once.
        assertEquals(3, changes)
    }
}
