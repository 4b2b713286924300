/*
 * Runs the real game-server session against the local server owned by the StandIn class rule,
 * logging in through Live and then watching the TCP client, its DataProvider and the shared
 * connection state. Some tests inject frames through the same Receiver instance the socket thread
 * uses, so injected and live frames reach one DataProvider. Server restarts write back into the
 * rule through the server property, which keeps later tests on the running instance. Tests change
 * the rule's data (sessions, conf rows), so each one clears what it added when later tests depend
 * on it.
 */
package com.syvavex.base.data.network

import android.app.Activity
import com.gccolony.backgammon.AppTestRunner
import com.gccolony.backgammon.Live
import com.syvavex.base.BaseApplication
import com.syvavex.base.GameConfig
import com.syvavex.base.Messenger
import com.syvavex.base.R
import com.syvavex.base.authorization.activities.LoginActivity
import com.syvavex.base.domain.helpers.SendMessageHelper.JoinMode
import com.syvavex.base.game.model.ConnectionStateModel.STATE
import com.syvavex.base.httpserver.HTTPClient
import com.zenberel.utils.Serializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.StandInServer
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import org.junit.ClassRule
import com.gccolony.backgammon.StandIn

/** The game-server session, its reconnection and the server's messages, from login against the stand-in. */
@RunWith(AppTestRunner::class)
class SessionJobsTest {
    companion object {
        @get:ClassRule @JvmStatic val standIn = StandIn()
        /**
         * Setting this replaces the rule's server, so a restarted server is the one later tests
         * and the rule's teardown see.
         */
        private var server
            get() = standIn.server
            set(value) { standIn.server = value }
        /**
         * The rows and sessions the server answers from; changes here show up in the server's next
         * replies.
         */
        private val data get() = standIn.data
    }

    private val app get() = BaseApplication.getInstance()
    /**
     * Read fresh on every access, so each Live.await poll sees the current connection state.
     */
    private val state get() = app.connectManager.stateModel.state

    /** A frame as the server writes it, handed to the Receiver the socket thread uses. */
    private fun receive(type: Int, body: DataOutputStream.() -> Unit) {
        val bytes = ByteArrayOutputStream().also { DataOutputStream(it).body() }.toByteArray()
        Receiver.getInstance(Live.tcpClient).launchReceiver(type, DataInputStream(bytes.inputStream()))
    }

    /**
     * Message of the most recent AlertDialog, or null when no dialog has been shown.
     */
    private fun dialogText(): String? = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

    @Test
    fun loginOpensTheSessionAtTheAnsweredHostFillsPlayersAndTablesAndPingIsAnswered() {
        Live.login("alice", "alice123")
        val client = Live.tcpClient
        // The session must open at the host and port the login answer names, here the local TCP
        // port of the rule's server.
        assertEquals("127.0.0.1:" + server.tcpPort(), client.sessionHost + ":" + client.sessionPort)
        val dp = client.dataProvider
        // Waits until both a seated table and player 99 have arrived, so the checks below read
        // complete lists.
        Live.await("players and tables") { dp.getTable(3)?.getPlayer(0)?.name == "judy" && dp.getPlayer(99) != null }
        val me = dp.currentPlayer!!
        assertEquals(listOf(1, 1720), listOf(me.pid, me.rating))
        assertTrue(me.isMoneyPlayer)
        // Seats 0 and 1 of table 1 hold gina and hank.
        assertEquals(listOf("gina", "hank"), listOf(0, 1).map { dp.getTable(1)!!.getPlayer(it)?.name })
        val before = client.lastReceivedPacketTimestamp
        // The 5 ms pause lets the millisecond timestamp of the answer be strictly greater than
        // before.
        Thread.sleep(5)
        // Runs the ping task directly instead of waiting for its schedule.
        client.pingTimer!!.run()
        Live.await("the answer to PING") { client.lastReceivedPacketTimestamp > before }
    }

    @Test
    fun aDroppedConnectionGoesToReconnectAndTheCountdownReconnects() {
        val hall = Live.login("bob", "bob123")
        val client = Live.tcpClient
        // Remembers both ports so the restarted server listens where the client reconnects.
        val ports = server.httpPort() to server.tcpPort()
        server.stop()
        // Each poll runs the ping task, which makes the client notice the closed socket.
        Live.await("the reconnect state") { client.pingTimer?.run(); state == STATE.RECONNECT_STATE }
        // Restarts from the same data, so bob's session is still known.
        server = StandInServer.start(data, ports.first, ports.second)
        // Waits for CONNECTED_STATE with bob back as the current player; the timeout is raised to
        // 20 for the countdown.
        Live.await("the countdown's reconnection", 20) { state == STATE.CONNECTED_STATE && client.dataProvider.currentPlayer?.name == "bob" }
        // No screen was started from the hall, so reconnecting kept the user where they were.
        assertEquals(null, shadowOf(hall).nextStartedActivity)
    }

    @Test
    fun aSessionTheServerNoLongerKnowsSwitchesToTheLoginScreen() {
        val hall: Activity = Live.login("dave", "dave123")
        // Drops dave's session so the server no longer recognises it on reconnect.
        data.sessions.values.removeIf { it == "dave" }
        Live.tcpClient.connectionModule.forceReconnect()
        Live.await("the login screen") { shadowOf(hall).nextStartedActivity?.component?.className == LoginActivity::class.java.name }
        assertEquals(STATE.DISCONNECTED_STATE, state)
        // The HTTP session is cleared along with the switch to the login screen.
        assertEquals(null, HTTPClient.getInstance().session)
    }

    @Test
    fun serverErrorsChatLinesAndMoneyReachTheUser() {
        Messenger.getInstance().onActivityDidDisappear() // an alert left open by an earlier test
        Live.login("alice", "alice123")
        val client = Live.tcpClient
        val dp = client.dataProvider
        // Table 77 is not among the server's tables, so joining it brings up the TABLE_NONEXIST
        // dialog.
        client.messageHelper.sendJoinTable(77, JoinMode.PLAY)
        Live.await("the error dialog") { dialogText() == app.getString(R.string.TABLE_NONEXIST) }
        // Dismissed so the dialog text check cannot match this alert again later.
        ShadowAlertDialog.getLatestAlertDialog().dismiss()

        client.messageHelper.sendMessage(-1, "hello room", -2)
        // A frame 6 line beginning with the user's name is shown as "> Hi alice", with the TIP OF
        // THE DAY part removed.
        receive(6) { writeByte(-7); writeShort(0); writeShort(-1); writeUTF("Hi alice TIP OF THE DAY: be nice"); writeUTF("#000000") }
        receive(6) { writeByte(-7); writeShort(0); writeShort(-1); writeUTF("Server restarts soon"); writeUTF("#000000") }
        // Own chat lines come back from the server prefixed with ": ".
        Live.await("the echo of the own line") { dp.getMessages().any { it.text == ": hello room" } }
        // The filter keeps only lines mentioning alice or the room, so the restart notice does not
        // enter the comparison.
        assertEquals(listOf("> Hi alice", ": hello room"), dp.getMessages().map { it.text }.filter { "alice" in it || "room" in it })

        client.messageHelper.sendJoinTable(2, JoinMode.PLAY)
        Live.await("the seat") { dp.myTable?.tid == 2 }
        // The same frame with -8 and table 2 goes to that table's messages, text unchanged.
        receive(6) { writeByte(-8); writeShort(0); writeShort(2); writeUTF("Your opponent is ivan"); writeUTF("#000000") }
        assertEquals("Your opponent is ivan", dp.myTable!!.messages.last().text)

        receive(31) { writeShort(1); writeFloat(25.5f); writeShort(0) }
        receive(31) { writeShort(1); writeFloat(27.5f); writeShort(6) }
        // A balance for pid 2 does not touch the current player.
        receive(31) { writeShort(2); writeFloat(99f); writeShort(0) }
        // The later frame wins: 27.5 replaces 25.5 in the player and the HTTP user info alike.
        assertEquals(27.5f, dp.currentPlayer!!.ticketBalance)
        assertEquals(27.5f, HTTPClient.getInstance().currentUserInfo!!.accountBalance)
        // The rise from 25.5 to 27.5 is 2.00, the amount this line carries.
        val win = String.format(app.getString(R.string.chat_message_mini_tourney_win), "2.00")
        assertTrue(dp.getMessages().last().text, dp.getMessages().last().text.startsWith("> $win"))
    }

    @Test
    fun gameConfigFetchesConfAndSavesShouldSendLogsForTheNextStart() {
        // A conf row whose should_send_logs is "1", served on the next fetch.
        data.rows("conf").add(mapOf("should_send_logs" to "1"))
        // Serializing null replaces any saved config, so the wait below sees only what update
        // writes.
        Serializer.serializeToFile(app, null, "game_config")
        val config = GameConfig()
        config.update()
        // Passes once the saved file says shouldSendLogs and the object reports a cache.
        Live.await("the saved config") { (Serializer.restoreFromFile(app, "game_config") as GameConfig?)?.shouldSendLogs() == true && config.hasCache() }
        assertTrue(config.shouldSendLogs())
        // Clears the row because the rule's data is shared with the rest of the class.
        data.rows("conf").clear()
    }
}
