/*
 * Checks how the invite module decides which invites to show, which to answer and what accepting
 * does, with a DataProvider whose outgoing calls are recorded. The recorder turns sendInvite and
 * sendJoinTable into strings in sent, so each test compares the exact commands it expects. table
 * builds a table owned by pid 7, and the tests then feed gotInvite, rejectInvite and acceptInvite
 * and read the shown invites from the module's observer. The StandIn rule marks walt as a guest,
 * which gives the mode used for ticket invites, and a last test drives the real InvitesActivity on
 * the application's own DataProvider.
 */
package com.syvavex.base.invites

import androidx.appcompat.app.AppCompatActivity
import android.widget.TextView
import com.syvavex.base.BaseApplication
import com.syvavex.base.Mode
import com.syvavex.base.R
import com.syvavex.base.authorization.activities.TermsActivity
import com.syvavex.base.data.network.LagMode
import com.syvavex.base.domain.helpers.SendMessageHelper.JoinMode
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.httpserver.HTTPUserInfo
import com.syvavex.base.listeners.TCPClientActionProvider
import com.syvavex.base.misc.DataProvider
import com.syvavex.base.model.InviteType
import com.syvavex.base.model.Player
import com.syvavex.base.model.TableOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import com.gccolony.backgammon.AppTestRunner
import com.gccolony.backgammon.Live
import com.gccolony.backgammon.StandIn
import org.junit.ClassRule
import org.robolectric.Shadows.shadowOf

/** Who gets an invite shown, what do-not-disturb and decline send, and what accepting checks. */
@RunWith(AppTestRunner::class)
class InviteRulesTest {
    companion object {
        /**
         * walt's account is flagged as a guest before the server starts.
         */
        @get:ClassRule @JvmStatic val standIn = StandIn { it.account("walt").guest = true }
    }

    /**
     * Each recorded command as "invite owner tid type" or "join tid mode", in call order.
     */
    private val sent = mutableListOf<String>()
    /**
     * A fresh DataProvider on the application's client whose commands go to sent; sendAlive and
     * sendLagMode are ignored.
     */
    private val dp by lazy {
        DataProvider(BaseApplication.getInstance().connectManager.tcpClient!!, object : TCPClientActionProvider {
            override fun sendInvite(owner: Int, tid: Int, type: InviteType) { sent += "invite $owner $tid $type" }
            override fun sendAlive(mode: Byte) {}
            override fun sendLagMode(mode: LagMode, pid: Int, tid: Int, time: Long) {}
            override fun sendJoinTable(tid: Int, mode: JoinMode) { sent += "join $tid $mode" }
        })
    }
    /**
     * The invites currently shown, as the observer holds them.
     */
    private val invites get() = dp.inviteModule.invitationsObserver.value
    /**
     * A started plain activity that acceptInvite can open screens from.
     */
    private val activity by lazy { Robolectric.buildActivity(AppCompatActivity::class.java).setup().get() }

    /**
     * Adds owner pid 7, a table with the given cost and makes 7 its owner, so any answer to an
     * invite names owner 7.
     */
    private fun table(tid: Int, cost: Int = 0) = dp.run {
        joinPlayer(Player(7, "owner", 1500, 0, false, false, 0))
        joinTable(tid, TableOptions.Builder().create().apply { this.cost = cost })
        tableOwnerChanged(tid, 7)
        getTable(tid)!!
    }

    @Test
    fun personalInviteIsListedAndDeclineAnswersTheOwner() {
        val t = table(3)
        dp.inviteModule.gotInvite(3, InviteType.IND)
        assertEquals(listOf(t), invites)
        // Declining returns true, sends DECLINE to owner 7 for table 3 and removes the invite.
        assertTrue(dp.inviteModule.rejectInvite(t))
        assertEquals(listOf("invite 7 3 DECLINE"), sent)
        assertTrue(invites.isEmpty())
    }

    @Test
    fun doNotDisturbDeclinesAndOnlyFreeDropsTicketInvites() {
        table(3)
        table(4, cost = 4)
        // With do-not-disturb on, a broadcast invite is declined automatically.
        dp.doNotDisturb = true
        dp.inviteModule.gotInvite(3, InviteType.ALL)
        dp.doNotDisturb = false
        Live.login("walt", "walt123") // a guest: the stand-in's mode for guests is ONLY_FREE
        Live.await("the guest's mode") { Mode.currentMode == Mode.ONLY_FREE }
        // In ONLY_FREE mode a personal invite to a table costing 4 is dropped: nothing is sent and
        // nothing is shown.
        dp.inviteModule.gotInvite(4, InviteType.IND)
        // Only the do-not-disturb decline was sent.
        assertEquals(listOf("invite 7 3 DECLINE"), sent)
        assertTrue(invites.isEmpty())
    }

    @Test
    fun broadcastInviteIsSkippedAtOwnTableButPersonalOneShown() {
        val t = table(3)
        // Makes pid 1 the current player, then seats them at the inviting table.
        dp.setIAm(1, 0)
        dp.joinPlayer(Player(1, "me", 1500, 0, false, false, 0))
        dp.currentPlayer!!.table = t
        // A broadcast invite to one's own table is not shown.
        dp.inviteModule.gotInvite(3, InviteType.ALL)
        assertTrue(invites.isEmpty())
        // A personal invite to the same table is shown.
        dp.inviteModule.gotInvite(3, InviteType.IND)
        assertEquals(listOf(t), invites)
    }

    @Test
    fun acceptJoinsFreeTableRefusesFullOneAndSendsTicketTableToTerms() {
        table(3)
        var called = false
        // A free table is joined: the callback runs and "join 3 INVITED" is sent.
        assertTrue(dp.inviteModule.acceptInvite(activity, 3, false) { called = true })
        assertTrue(called)
        table(5)
        dp.joinPlayer(Player(8, "other", 1500, 0, false, false, 0))
        // Pids 7 and 8 take seats 0 and 1, which fills table 5.
        dp.tablePlayerJoined(5, 7, 0, null)
        dp.tablePlayerJoined(5, 8, 1, null)
        // Accepting a full table returns false and sends nothing.
        assertFalse(dp.inviteModule.acceptInvite(activity, 5, false))
        table(6, cost = 4)
        // A money flag and a balance of 10 for the ticket table costing 4.
        HTTPClient.instance.currentUserInfo = HTTPUserInfo().apply { flags = Player.Flag.MONEY.value.toLong(); accountBalance = 10f }
        // Returns false without joining; TermsActivity is started instead.
        assertFalse(dp.inviteModule.acceptInvite(activity, 6, false))
        val terms = shadowOf(activity).nextStartedActivity
        assertEquals(TermsActivity::class.java.name, terms.component!!.className)
        // The terms screen gets the table id and marks the join as coming from an invite.
        assertEquals(6, terms.getIntExtra("table_id", -1))
        assertTrue(terms.getBooleanExtra("is_invite", false))
        // Only the free table's join was sent; the full and the ticket tables added nothing.
        assertEquals(listOf("join 3 INVITED"), sent)
    }

    @Test
    fun invitesScreenListsInvitesWithDecline() {
        // Uses the client's own DataProvider, since InvitesActivity reads that one and not the
        // recording one.
        val app = BaseApplication.getInstance().connectManager.tcpClient!!.dataProvider
        app.joinPlayer(Player(7, "owner", 1500, 0, false, false, 0))
        app.joinTable(3, TableOptions.Builder().create())
        app.tableOwnerChanged(3, 7)
        app.inviteModule.gotInvite(3, InviteType.IND)
        val screen = Robolectric.buildActivity(InvitesActivity::class.java).setup().get()
        // Runs pending main-thread work so the list shows the invite.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val row = screen.findViewById<android.widget.LinearLayout>(R.id.invitesList).getChildAt(0)
        assertTrue(row.findViewById<TextView>(R.id.inviteText).text.contains("owner"))
        row.findViewById<android.view.View>(R.id.declineButton).performClick()
        // Lets the decline reach the list before counting rows.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(0, screen.findViewById<android.widget.LinearLayout>(R.id.invitesList).childCount)
    }
}
