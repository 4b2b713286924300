/*
 * Feeds hand-built server frames straight into a Receiver built on the application's TCP client,
 * then checks where each value lands in that client's dataProvider, pingTimer and sound pool.
 * Every frame goes through receive, which serializes a body with DataOutputStream and lets
 * launchReceiver read it back, so field order and width must match what the Receiver reads. Each
 * test sends frame 127 with 1 and 0 before its joins, and currentPlayer then resolves to the
 * player joined with pid 1. The client, the connection state model, the preferences and the
 * SoundEngine are application singletons, so their values carry over between tests.
 */
package com.syvavex.base.data.network

import com.gccolony.backgammon.AppTestRunner
import com.syvavex.base.BaseApplication
import com.syvavex.base.SoundEngine
import com.syvavex.base.data.preferences.SettingPreferences
import com.syvavex.base.domain.managers.ConnectManager.NetworkError
import com.syvavex.base.game.model.ConnectionStateModel.STATE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import android.media.SoundPool

/** Server frames as the Receiver reads them, where their values land, the connection states, and the sound rules. */
@RunWith(AppTestRunner::class)
class ReceiverRulesTest {
    /**
     * The TCP client of the running application; its dataProvider and pingTimer are the objects
     * the assertions read.
     */
    private val client = BaseApplication.getInstance().connectManager.tcpClient!!
    private val dp = client.dataProvider
    /**
     * A separate Receiver over the same client, so frames are decoded synchronously on the test
     * thread instead of the socket thread.
     */
    private val receiver = Receiver(client)

    /**
     * Writes the body into a byte array with DataOutputStream, so writeUTF adds its two-byte
     * length prefix and shorts take two bytes, just as DataInputStream reads them back.
     */
    private fun receive(type: Int, body: DataOutputStream.() -> Unit) {
        val bytes = ByteArrayOutputStream().also { DataOutputStream(it).body() }.toByteArray()
        receiver.launchReceiver(type, DataInputStream(bytes.inputStream()))
    }

    /**
     * Frame 2 as this helper writes it: pid, name, rating 1600, flags, two booleans and avatar 4;
     * the flags are the only field callers vary.
     */
    private fun join(pid: Int, name: String, flags: Int) = receive(2) {
        writeShort(pid); writeUTF(name); writeShort(1600); writeInt(flags); writeBoolean(true); writeBoolean(false); writeShort(4)
    }

    @Test
    fun framesFillPlayersAndTablesAndAShortPayloadAddsNothing() {
        receive(127) { writeShort(1); writeInt(0) }
        // With flags 0x80 alice ends up with isMoneyPlayer true, which the first assertion checks.
        join(1, "alice", 0x80)
        join(2, "bob", 0x40)
        // Frame 4 creates table 5; the table options it writes produce opt.cost 2, asserted below.
        receive(4) { writeShort(5); writeBoolean(false); repeat(2) { writeShort(0) }; writeBoolean(true); writeShort(2); repeat(2) { writeShort(0) }
            writeBoolean(false); writeShort(0); writeBoolean(false); writeShort(3); writeShort(0); repeat(2) { writeBoolean(false) }; writeInt(0) }
        // Frame 5 seats pid 2 at seat 1 of table 5, so getTable(5).getPlayer(1) resolves to bob.
        receive(5) { writeShort(5); writeByte(1); writeShort(2) }
        assertEquals(listOf("alice", true), dp.currentPlayer!!.let { listOf(it.name, it.isMoneyPlayer) })
        assertEquals(listOf(1600, 4), dp.getPlayer(2)!!.let { listOf(it.rating, it.avatar) })
        assertEquals(listOf(2, "bob"), dp.getTable(5)!!.let { listOf(it.opt.cost, it.getPlayer(1)?.name) })
        // A frame 2 that ends after its pid must fail with EOFException while the fields are read,
        // before any player is added.
        val short = runCatching { receive(2) { writeShort(3) } }.exceptionOrNull()
        assertTrue(short is EOFException)
        // Player 3 is absent, so a truncated frame leaves the player list unchanged.
        assertNull(dp.getPlayer(3))
    }

    @Test
    fun eachValueReachesTheParameterThatMeansIt() {
        receive(127) { writeShort(1); writeInt(0) }
        join(1, "alice", 0)
        join(2, "bob", 0)
        receive(21) { writeShort(2); writeUTF("GB"); writeUTF("United Kingdom") }
        // Frame 10 writes a lag of 140 for pid 2, which becomes bob.lag as the Long 140L.
        receive(10) { writeByte(2); writeShort(2); writeShort(-1); writeLong(140) }
        // Frame 28 with 0 and pid 2 leaves bob.isMuted true.
        receive(28) { writeByte(0); writeShort(2); writeShort(-1); writeInt(0) }
        // Frame 28 with 22 and no player carries 7; the ping interval becomes 7 × 1000 = 7000.
        receive(28) { writeByte(22); writeShort(-1); writeShort(-1); writeInt(7) }
        receive(31) { writeShort(1); writeFloat(12.345f); writeShort(0) }
        val bob = dp.getPlayer(2)!!
        assertEquals(listOf("GB", "United Kingdom", 140L, true), listOf(bob.countryCode, bob.country, bob.lag, bob.isMuted))
        assertEquals(7000L, client.pingTimer!!.pingInterval)
        // 12.345f becomes 12.35f, so the balance is stored rounded to two decimals.
        assertEquals(12.35f, dp.currentPlayer!!.ticketBalance)
    }

    @Test
    fun connectionStatesFollowTheClientsReports() {
        val model = BaseApplication.getInstance().connectManager.stateModel
        // A lost connection moves the shared state model to RECONNECT_STATE.
        client.serverConnectionLost()
        assertEquals(STATE.RECONNECT_STATE, model.state)
        // A RECONNECT_ERROR keeps the client in RECONNECT_STATE.
        client.serverErrorOccurred(NetworkError.RECONNECT_ERROR)
        assertEquals(STATE.RECONNECT_STATE, model.state)
        // Bad login parameters end reconnecting and leave DISCONNECTED_STATE.
        client.serverErrorOccurred(NetworkError.INCORRECT_LOGIN_PARAMETERS)
        assertEquals(STATE.DISCONNECTED_STATE, model.state)
    }

    @Test
    fun soundsFollowTheMusicAndCategoryPreferences() {
        val engine = SoundEngine.getInstance()
        // Reads the private pool field by reflection and wraps it in its Robolectric shadow, since
        // SoundEngine does not expose the SoundPool.
        val pool = shadowOf(SoundEngine::class.java.getDeclaredField("pool").apply { isAccessible = true }.get(engine) as SoundPool)
        // The shadow's private playedSounds list is read live, so the wait below sees sounds as
        // they are added.
        val played = pool.javaClass.getDeclaredField("playedSounds").apply { isAccessible = true }.get(pool) as List<*>
        // Empties the list so sounds from earlier tests are not counted.
        pool.clearPlayed()
        val prefs = SettingPreferences.getInstance()
        prefs.isMusicOn = true
        // With the opponent-move preference off, the OPP_MOVE request must not be among the sounds
        // played.
        prefs.saveBoolean("soundOnOpponentMovePref", false)
        engine.isGameTableVisible = true
        engine.playSound(SoundEngine.Sound.MOVE, SoundEngine.Category.OPP_MOVE)
        engine.playSound(SoundEngine.Sound.MOVE, SoundEngine.Category.YOUR_MOVE)
        engine.isGameTableVisible = false
        engine.playSound(SoundEngine.Sound.DICE, SoundEngine.Category.YOUR_MOVE)
        prefs.isMusicOn = false
        engine.playSound(SoundEngine.Sound.BELL, SoundEngine.Category.GLOBAL)
        // Five requests go in and exactly two must reach the pool.
        receive(28) { writeByte(18); writeShort(-1); writeShort(-1); writeInt(0) } // ALERT beeps even with music off
        // Playback may finish after playSound returns, so the loop polls for up to 3000 ms until
        // two sounds arrive.
        val end = System.currentTimeMillis() + 3000
        while (played.size < 2 && System.currentTimeMillis() < end) Thread.sleep(20)
        // The extra 100 ms gives a third, unexpected sound time to show up before the count is
        // checked.
        Thread.sleep(100)
        assertEquals(2, played.size)
        // Puts both preferences back because SettingPreferences is a singleton shared with later
        // tests.
        prefs.isMusicOn = true
        prefs.saveBoolean("soundOnOpponentMovePref", true)
    }
}
