/*
 * Keeps one client's session with a game server: login credentials, host and port, the socket
 * thread, and the listeners that hear about errors, connection loss and progress events. When the
 * connection becomes ready, it notifies the issue listeners and sends locale, login and
 * identification through SendMessageHelper. It then starts a ping timer and a read timer on the
 * main looper. Activity visibility callbacks schedule or cancel an idle disconnect. Timestamps of
 * recent shutdowns feed the reconnect throttle.
 */
package com.syvavex.base.data.network

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message

import androidx.appcompat.app.AppCompatActivity

import com.syvavex.base.BaseActivity
import com.syvavex.base.BaseApplication
import com.syvavex.base.domain.helpers.SendMessageHelper
import com.syvavex.base.domain.managers.ConnectManager
import com.syvavex.base.game.model.BaseGameState
import com.syvavex.base.game.model.NotificationService
import com.syvavex.base.listeners.OnServerIssuesListener
import com.syvavex.base.listeners.TCPClientActionProvider
import com.syvavex.base.listeners.TCPClientEventListener
import com.syvavex.base.misc.DataProvider
import com.syvavex.base.model.InviteType
import com.syvavex.base.model.Tournament
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.zenberel.utils.Log

import java.net.Socket
import java.util.ArrayList
import java.util.LinkedList
import java.util.Timer
import java.util.concurrent.TimeUnit

class TCPClient : BaseActivity.OnCurrentActivityChangedListener {

    /**
     * Registers with BaseActivity at construction, so that activity appear and disappear callbacks
     * drive the idle disconnect below.
     */
    init {
        BaseActivity.addOnCurrentActivityChangedListener(this)
    }

    val mainLoopHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * This instance is replaced by a new PingTimer in onConnectionReady and set to null by
     * resetTimers, so setPingInterval only affects whichever instance is current.
     */
    var pingTimer: PingTimer? = PingTimer(this)
    var readTimer: ReadTimer? = null
    val messageHelper: SendMessageHelper
    var usr: String? = null
    var session: String? = null
    var sessionHost: String? = null
    var sessionPort: Int = 0
    var socket: Socket? = null
    var lastReceivedPacketTimestamp: Long = 0
    var lastLagCheckTimestamp: Long = 0
    var serverTimeoutTimer: Timer? = null
    var connectionModule: TCPClientConnectionModule = TCPClientConnectionModule(this)
    val hexArray = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F')
    val onServerIssuesListeners: MutableList<OnServerIssuesListener> = ArrayList()
    val dataProvider: DataProvider
    var socketThread: SocketThread? = null
    var delayedDice: SendDiceRunnable? = null
    /**
     * Holds the times of the three most recent shutdowns, oldest at index 0. It starts as zeros,
     * so cannotReconnect stays false until three real shutdowns have been recorded.
     */
    val shutdowns = LongArray(3)
    val tcpClientEventListener: MutableList<TCPClientEventListener> = ArrayList()

    val outgoingMessages = LinkedList<OutgoingMessage>()

    init {
        // Must be assigned before dataProvider is built, because the action provider handed to it
        // forwards every call to this helper.
        this.messageHelper = SendMessageHelper.getInstance(this)
        // The anonymous TCPClientActionProvider passes each of its four actions unchanged to
        // messageHelper, so DataProvider can trigger sends without holding the helper itself.
        this.dataProvider = DataProvider(this,
                object : TCPClientActionProvider {
                    override fun sendInvite(owner: Int, tid: Int, decline: InviteType) {
                        messageHelper.sendInvite(owner, tid, decline)
                    }

                    override fun sendAlive(mode: Byte) {
                        messageHelper.sendAlive(mode)
                    }

                    override fun sendLagMode(lagRes: LagMode, pid: Int, decline: Int, time: Long) {
                        messageHelper.sendLagMode(lagRes, pid, decline, time)
                    }

                    override fun sendJoinTable(table: Int, invited: SendMessageHelper.JoinMode) {
                        messageHelper.sendJoinTable(table, invited)
                    }

                })
    }

    /**
     * Each byte becomes two uppercase hex digits, high nibble first. The mask with 255 undoes sign
     * extension: byte -1 becomes 255, which gives "FF", and byte 10 gives "0A".
     */
    private fun bytesToHex(bytes: ByteArray): String {
        val hexChars = CharArray(bytes.size * 2)
        val size = bytes.size
        for (j in 0 until size) {
            val v = bytes[j].toInt() and 255
            hexChars[j * 2] = this.hexArray[v.ushr(4)]
            hexChars[j * 2 + 1] = this.hexArray[v and 15]
        }
        return String(hexChars)
    }

    /**
     * Slides the window one slot left, dropping the oldest time and storing the newest at index 2.
     */
    fun addShutdown() {
        val currentTime = System.currentTimeMillis()
        shutdowns[0] = shutdowns[1]
        shutdowns[1] = shutdowns[2]
        shutdowns[2] = currentTime
    }

    // True only when the last three shutdowns all happened within the past 30 seconds.
    fun cannotReconnect(): Boolean {
        // Example: shutdowns 40 s, 10 s and 5 s ago. Index 0 is 40000 ms old, which is more than
        // 30000, so the method returns false.
        val currentTime = System.currentTimeMillis()
        var i = 0
        while (i <= 2) {
            if (currentTime - shutdowns[i] > 30000) {
                return false
            }
            ++i
        }
        return true
    }

    fun registerOnErrorListener(onServerErrorlistener: OnServerIssuesListener) {
        onServerIssuesListeners.add(onServerErrorlistener)
    }

    fun unregisterOnErrorListener(onServerErrorlistener: OnServerIssuesListener?) {
        onServerIssuesListeners.remove(onServerErrorlistener)
    }

    /**
     * Calls each registered listener in the order it was registered, passing the error through
     * unchanged, including null.
     */
    fun serverErrorOccurred(error: ConnectManager.NetworkError?) {
        val size = onServerIssuesListeners.size
        for (i in 0 until size) {
            onServerIssuesListeners[i].onErrorOccurred(error)
        }
    }

    fun showClientMessage(title: String?, error: String?) {
        val size = onServerIssuesListeners.size
        for (i in 0 until size) {
            onServerIssuesListeners[i].showClientMessage(title, error)
        }
    }

    fun serverConnectionLost() {
        FirebaseCrashlytics.getInstance().log("TCP Client serverConnectionLost")
        val size = onServerIssuesListeners.size
        for (i in 0 until size) {
            onServerIssuesListeners[i].onConnectionLost()
        }
    }

    fun registerOnEventListener(eventListener: TCPClientEventListener) {
        tcpClientEventListener.add(eventListener)
    }

    fun unregisterOnEventListener(eventListener: TCPClientEventListener?) {
        tcpClientEventListener.remove(eventListener)
    }

    fun canCloseProgressDialog() {
        val size = tcpClientEventListener.size
        for (i in 0 until size) {
            tcpClientEventListener[i].canCloseProgressDialog()
        }
    }

    /**
     * Listeners hear about the connection first. Then come the optional locale, the login with the
     * stored usr and session, and identification. Only after those does the timer setup below run.
     */
    fun onConnectionReady() {
        if (onServerIssuesListeners != null) {
            val size = onServerIssuesListeners.size
            for (i in 0 until size) {
                onServerIssuesListeners[i].onConnectionEstablished()
            }
        }

        // The locale is sent before login only while the application's flag asks for it.
        if (BaseApplication.getInstance().isNeedSendLocaleToSerever) {
            messageHelper.sendLocale()
        }

        messageHelper.sendLogin(this.usr, session)
        messageHelper.sendIdentification()
        // Fresh PingTimer and ReadTimer instances are created on every ready connection. Both run
        // on mainLoopHandler.
        pingTimer = PingTimer(this)
        pingTimer?.start(mainLoopHandler)
        readTimer = ReadTimer()
        readTimer?.start(mainLoopHandler)
    }

    fun setHost(host: String?, port: Int) {
        sessionHost = host
        sessionPort = port
    }

    /**
     * Returns null when there is no socket thread or when its thread has finished.
     */
    fun getSocketThreadIfAlive(): SocketThread? {
        if (socketThread != null && socketThread?.isAlive()!!) {
            return socketThread
        }
        return null
    }

    /**
     * Checks only that a socket thread reference exists, not that the thread is still alive;
     * getSocketThreadIfAlive makes that stricter check.
     */
    fun isConnected(): Boolean {
        return socketThread != null
    }

    /**
     * The tournament is stored before the forced reconnect, so the new connection can see it
     * through dataProvider.
     */
    fun connectToTournament(tournament: Tournament?) {
        dataProvider.tournament = tournament
        connectionModule.forceReconnect()
    }

    fun leaveTournamentRoom() {
        dataProvider.tournament = null
        connectionModule.forceReconnect()
    }

    /**
     * Clears host, port and tournament, but leaves usr and session, so isSessionActive keeps its
     * value after logout.
     */
    fun logout() {
        FirebaseCrashlytics.getInstance().log("An attempt at a logout")
        sessionHost = null
        sessionPort = 0
        dataProvider.tournament = null
        connectionModule.shutdownConnection()
    }

    /**
     * A self-reposting runnable. It reposts only while running is true and a handler is set. stop
     * clears both and removes pending callbacks, so a run already in progress will not repost.
     */
    inner class ReadTimer : Runnable {
        private var running: Boolean = false

        fun start(handler: Handler) {
            running = true
            this.handler = handler
            handler.postDelayed(this, INTERVAL_MS.toLong())
        }

        fun stop() {
            if (running) {
                running = false
                if (handler != null) {
                    handler?.removeCallbacks(this)
                }
                handler = null
            }
        }

        override fun run() {
            // Any exception is caught here so that the rescheduling step below still runs and the
            // loop survives a failed read request.
            try {
                if (getSocketThreadIfAlive() != null) {
                    if (socketThread?.loopHandler != null) {
                        // Message code 1 asks the socket thread to read pending data
                        val msg = Message.obtain(
                                socketThread?.loopHandler,
                                1
                        )
                        if (socketThread?.loopHandler != null) {
                            socketThread?.loopHandler?.sendMessage(msg)
                        }
                    }
                }
            } catch (e: Exception) {
                if (Log.LOG_ENABLED) {
                    Log.e("Skipping read loop run")
                    e.printStackTrace()
                }
            }

            // Schedules the next run INTERVAL_MS (500 ms) later on the same handler.
            if (running && handler != null) {
                handler?.postDelayed(this, INTERVAL_MS.toLong())
            }
        }

        private var handler: Handler? = null
    }

    /**
     * Stops each timer, which removes its pending callbacks, then drops the reference.
     */
    fun resetTimers() {
        if (pingTimer != null) {
            if (pingTimer != null) {
                pingTimer?.stop()
            }
            pingTimer = null
        }
        if (readTimer != null) {
            if (readTimer != null) {
                readTimer?.stop()
            }
            readTimer = null
        }
    }

    /**
     * Sends quit and resets DataProvider state. Timers and the socket thread are not touched here.
     */
    fun disconnect() {
        messageHelper.sendQuit()
        dataProvider.resetState()
    }

    val isSessionActive: Boolean
        get() = usr != null && session != null

    /**
     * Any pending delayed dice is cancelled first, so only the latest request survives. Example:
     * (1, 2, 1000) followed soon by (1, 3, 500) sends only tid 3, after 500 ms. A delay of zero or
     * less sends at once.
     */
    fun sendDice(pid: Int, tid: Int, afterDelayMS: Int) {
        if (delayedDice != null) {
            mainLoopHandler.removeCallbacks(delayedDice!!)
        }
        if (afterDelayMS > 0) {
            delayedDice = SendDiceRunnable()
            delayedDice?.pid = pid
            delayedDice?.tid = tid
            mainLoopHandler.postDelayed(delayedDice!!, afterDelayMS.toLong())
        } else {
            messageHelper.sendDice(pid, tid)
        }
    }

    companion object {
        private const val INTERVAL_MS = 500
    }

    inner class SendDiceRunnable : Runnable {
        var tid: Int = 0
        var pid: Int = 0

        override fun run() {
            // Re-enters sendDice with zero delay, so the send takes the immediate path.
            sendDice(this.pid, this.tid, 0)
        }
    }

    fun addOutgoingMessages(mode: Int, text: String?) {
        // pid falls back to 0 when there is no current player, and null text is stored as an empty
        // string.
        outgoingMessages.add(OutgoingMessage(dataProvider.currentPlayer?.pid?:0, mode, text ?: ""))
    }

    /**
     * 300000 ms, that is five minutes of background time before disconnecting.
     */
    val IDLE_TIMEOUT_MS: Int = 300000
    override fun onActivityDidAppear(currentActivity: AppCompatActivity) {
        // Any activity coming to the foreground cancels a pending idle disconnect.
        mainLoopHandler.removeCallbacks(disconnectRunnable)
    }

    override fun onActivityDidDisappear() {
        // Removes before posting so that only one disconnect is ever pending.
        mainLoopHandler.removeCallbacks(disconnectRunnable)
        mainLoopHandler.postDelayed(disconnectRunnable, IDLE_TIMEOUT_MS.toLong())
    }

    // Disconnects after the idle timeout, postponing while the current player is in a running game.
    val disconnectRunnable: Runnable = object : Runnable {
        override fun run() {
            if (dataProvider != null) {
                val myTable = dataProvider.myTable
                val pl = dataProvider.currentPlayer
                if (myTable != null && pl != null && pl.isPlaying(myTable)) {
                    val state: BaseGameState = myTable.gameState
                    if (state.isGameInProgress()) {
                        // While the game is in progress, the check runs again every 30 seconds
                        // instead of disconnecting.
                        mainLoopHandler.postDelayed(this, TimeUnit.SECONDS.toMillis(30))
                        return
                    }
                }
            }
            Log.i("Application was in background for " + IDLE_TIMEOUT_MS / 1000 + " seconds, disconnecting tcp...")
            disconnect()
        }
    }

    fun hideNotification() {
        // Stops NotificationService through the application instance.
        val stopNotification = Intent(BaseApplication.getInstance(), NotificationService::class.java)
        BaseApplication.getInstance().stopService(stopNotification)
    }

    fun setPingInterval(newPingInterval: Long) {
        // Has no effect while pingTimer is null, for example after resetTimers.
        pingTimer?.pingInterval = newPingInterval
    }
}
