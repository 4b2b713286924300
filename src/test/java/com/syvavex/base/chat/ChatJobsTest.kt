/*
 * Checks lobby chat and invites by logging the app in as alice and talking to it through Peer
 * connections on one shared server. The class rule in the companion sets up that server and its
 * data once for the whole class. Each test opens its Peer with `use`, so the connection closes
 * even when an assertion throws. Tests poll with Live.await for changes in views or in the data
 * provider, and only the chat-rate test lets real clock time pass.
 */
package com.syvavex.base.chat

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.gccolony.backgammon.AppTestRunner
import com.gccolony.backgammon.Live
import com.syvavex.base.Peer
import com.syvavex.base.R
import com.syvavex.base.invites.InvitesActivity
import com.syvavex.base.mainhall.HallJobsTest.Companion.texts
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.junit.ClassRule
import com.gccolony.backgammon.StandIn

/** Lobby chat and invites between two players through the stand-in. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class ChatJobsTest {
    companion object {
        @get:ClassRule @JvmStatic val standIn = StandIn()
        val server get() = standIn.server
        val data get() = standIn.data
    }

    /** Lets [seconds] pass on the clock that the program reads. */
    private fun letPass(seconds: Long) = System.currentTimeMillis().let { start -> Live.await("$seconds s", seconds + 5) { System.currentTimeMillis() - start >= seconds * 1000 } }

    /**
     * Scans a copy of everything the peer has received for messages whose first byte is 6,
     * decoding each one as ISO-8859-1 so that every byte maps to one character and the text search
     * cannot fail on bytes that are invalid in UTF-8.
     */
    private fun Peer.heard(text: String) = got.toList().any { it[0].toInt() == 6 && String(it, Charsets.ISO_8859_1).contains(text) }

    @Test
    fun lobbyLinesShowAsTheyComeAndSentLinesReachEveryoneTwiceInTenSecondsForAMoneyPlayer() {
        val hall = Live.login("alice", "alice123")
        Peer(server, data, "bob").use { bob ->
            Live.await("bob online") { Live.tcpClient.dataProvider.getPlayer(2) != null }
            // bob's line has to reach alice's mini chat before the test goes on to alice sending.
            bob.chat(-2, -1, "hello hall")
            Live.await("the lobby line") { texts(hall.findViewById(R.id.miniChat)).any { "hello hall" in it } }
            val send = hall.findViewById<SendMessageView>(R.id.sendMessageView)
            fun say(line: String) {
                send.findViewById<EditText>(R.id.messageText).setText(line)
                send.findViewById<View>(R.id.sendMessageButton).performClick()
            }
            // Timing: "hi bob" goes out at about 0 s, "two" at about 2 s and "three" at about 4 s,
            // so "three" is the third line inside ten seconds; "four" goes out about 11 s after
            // "three", when the window has passed.
            say("hi bob")
            Live.await("bob hearing alice") { bob.heard("hi bob") }
            for (line in listOf("two", "three")) {
                letPass(2)
                say(line)
            }
            letPass(11)
            say("four")
            Live.await("bob hearing alice's line after ten seconds") { bob.heard("four") }
            // Checked only after "four" has arrived, which gives the earlier lines time to land:
            // the second line in the window must reach bob and the third must not.
            assertTrue(bob.heard("two") && !bob.heard("three"))
        }
    }

    @Test
    fun anInviteShowsInChatAndInvitesScreenWhereDeclineAnswersAndAcceptJoins() {
        val hall = Live.login("alice", "alice123")
        Peer(server, data, "carol").use { carol ->
            carol.table()
            val dp = Live.tcpClient.dataProvider
            // The table's tid is read only after this wait has seen a table owned by 3, so `first`
            // and `!!` below find it.
            Live.await("carol's table") { dp.getTables().any { it?.owner == 3 } }
            val tid = dp.getTables().first { it?.owner == 3 }!!.tid
            carol.invite(0, -2, tid)
            Live.await("the invite line") { texts(hall.findViewById(R.id.miniChat)).any { "carol" in it } }
            // setup() runs the activity through create, start and resume, so the invite list is
            // built just as on screen.
            val screen = Robolectric.buildActivity(InvitesActivity::class.java).setup().get()
            val list = screen.findViewById<LinearLayout>(R.id.invitesList)
            Live.await("the invite row") { list.childCount == 1 }
            list.getChildAt(0).findViewById<View>(R.id.declineButton).performClick()
            // Declining must send carol a reply, which is matched by the first two bytes of the
            // messages she has received.
            Live.await("carol told of the decline") { carol.got.toList().any { it[0].toInt() == 23 && it[1].toInt() == 4 } }
            carol.invite(1, 1, tid)
            // A new InvitesActivity is built only after the invitation list holds the second
            // invite, so the fresh screen has a row to show.
            Live.await("the second invite") { dp.inviteModule.invitationsObserver.value.size == 1 }
            val again = Robolectric.buildActivity(InvitesActivity::class.java).setup().get()
            Live.await("its row") { again.findViewById<LinearLayout>(R.id.invitesList).childCount == 1 }
            again.findViewById<LinearLayout>(R.id.invitesList).getChildAt(0).findViewById<View>(R.id.acceptButton).performClick()
            Live.await("seated at carol's table") { dp.myTable?.tid == tid }
            // Accepting both seats alice at carol's table and leaves no pending invitation behind.
            assertTrue(dp.inviteModule.invitationsObserver.value.isEmpty())
        }
    }
}
