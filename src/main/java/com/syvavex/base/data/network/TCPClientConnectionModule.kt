/*
 * Manages the client's socket connection: it starts a SocketThread, tears it down, and recovers
 * from errors. onConnectionError tries reconnect(), which resets table state, returns to the main
 * hall, shuts down and then calls connect(). If any of that throws, connectionBroken tears the
 * connection down and the error is reported to tcpClient. connect() only starts a new thread while
 * tcpClient.socket is null, so shutdownConnection, which clears socket and socketThread in its
 * finally block, must run before each reconnect. Each step leaves a Crashlytics log line, so a
 * crash report shows the order of the steps.
 */
package com.syvavex.base.data.network

import android.content.Intent
import android.os.Message
import android.text.TextUtils

import com.syvavex.base.BaseActivity
import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import com.syvavex.base.domain.managers.ConnectManager
import com.syvavex.base.mainhall.MainHallActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.zenberel.utils.Log

class TCPClientConnectionModule(val tcpClient: TCPClient)
{
    // Timestamp of last reconnect attempt.
    var lastReconnectionAttempt: Long = 0

    /**
     * Logs the cause, then tries reconnect(); any exception from it, such as connect()'s
     * IllegalStateException for a missing user or session, marks the connection as broken and
     * reports RECONNECT_ERROR.
     */
    fun onConnectionError(e: Exception) {

        Log.w("Connection error, attempting reconnect. " + e.message)
        FirebaseCrashlytics.getInstance().log("Connection error: " + e.message + ". Attempting reconnect.")

            try {
                    reconnect()
            } catch (e1: Exception) {
                if (Log.LOG_ENABLED) {
                    FirebaseCrashlytics.getInstance().log("Cannot reconnect, exception: " + e1.message + "!")
                    Log.e("Cannot reconnect!")
                    e1.printStackTrace()
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
                // The teardown runs before serverErrorOccurred, so the socket is already closed
                // and cleared when the error is reported.
                connectionBroken()
                tcpClient.serverErrorOccurred(ConnectManager.NetworkError.RECONNECT_ERROR)
            }
    }

    /**
     * Tears the connection down, then tells tcpClient the server connection is lost, shows the
     * broken-connection message and hides the notification.
     */
    private fun connectionBroken() {
        FirebaseCrashlytics.getInstance().log("Connection broken")
        shutdownConnection()
        tcpClient.serverConnectionLost()
        tcpClient.showClientMessage(BaseApplication.getInstance().getString(R.string.error), BaseApplication.getInstance().getString(R.string.broken_connection))
        tcpClient.hideNotification()
    }

    /**
     * Shutdown current connection to server.
     */
    fun shutdownConnection() {
        Log.d("Shutting down tcp client")
        FirebaseCrashlytics.getInstance().log("Shutting down connection, try reset state in dataProvider")
        // The data provider is reset first, so its state is cleared even if closing the socket
        // later fails.
        tcpClient.dataProvider.resetState()

        var ba = BaseActivity.getCurrentActivity()
        // Navigation only happens when some other activity is showing; when MainHallActivity is
        // already current, it is left as is.
        if (ba != null && ba.javaClass != MainHallActivity::class.java) {
            FirebaseCrashlytics.getInstance().log("Start MainHallActivity")
            startMainHallActivity()
        }

        try {
            FirebaseCrashlytics.getInstance().log("Close socket")
            tcpClient.resetTimers()

            // STOP is sent to the socket thread's looper; with no thread both calls are
            // null-safe no-ops.
            val stopMsg = Message.obtain(tcpClient.socketThread?.loopHandler, SocketThread.STOP)
            // STOP is queued before the socket is closed, so the thread's looper is asked to stop
            // before the socket goes away.
            tcpClient.socketThread?.loopHandler?.sendMessage(stopMsg)

            tcpClient.socket?.close()
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().log("Error while trying to end the connection")
            if (Log.LOG_ENABLED) {
                Log.e("Cannot shutdown connection")
                e.printStackTrace()
            }
            FirebaseCrashlytics.getInstance().recordException(e)
        } finally {
            // These are cleared even when closing threw, so the next connect() sees socket == null
            // and starts a fresh thread.
            tcpClient.socketThread = null
            tcpClient.socket  = null
        }
    }

    private fun startMainHallActivity() {
        val activity = BaseActivity.getCurrentActivity()
        if (activity != null) {
            val intent = Intent(
                    activity, MainHallActivity::class.java
            )
            // CLEAR_TOP with SINGLE_TOP brings an existing MainHallActivity forward and drops the
            // activities above it, instead of stacking a new instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            activity.startActivity(intent)
        }
    }

    /**
     * Perform a simple reconnect. No refresh of complete gui.
     */
    fun reconnect() {
        FirebaseCrashlytics.getInstance().log("An attempt at a simple reconnect")
        // A table exists only while the current player has one; without it the game-state reset
        // and navigation are skipped, and only the socket is recycled.
        val table = tcpClient.dataProvider.currentPlayer?.table
        if (table != null) {
            FirebaseCrashlytics.getInstance().log("Table != null, reset game State")
            // When imWatching() holds, the notification is hidden before the game state is reset.
            if (table.gameState.imWatching()) {
                tcpClient.hideNotification()
            }
            table.resetGameState()
            FirebaseCrashlytics.getInstance().log("Start MainHall activity")
            startMainHallActivity()
        }
        lastReconnectionAttempt = System.currentTimeMillis()

        FirebaseCrashlytics.getInstance().log("reconnect: shutdown connection")
        shutdownConnection()
        FirebaseCrashlytics.getInstance().log("reconnect: try connect")
        // connect() runs after shutdownConnection has cleared the socket, so it starts a new
        // SocketThread rather than keeping the old one.
        connect()
    }

    private fun isUserSet(): Boolean {
        // TextUtils.isEmpty is true for both null and "", so either value counts as unset.
        return !TextUtils.isEmpty(tcpClient.usr)
    }

    private fun isSessionSet(): Boolean {
        return !TextUtils.isEmpty(tcpClient.session)
    }

    /**
     * Set up connection to game server.
     *
     * All instructions needed to set up packet receiving and sending are initiated.
     */
    fun connect() {
        FirebaseCrashlytics.getInstance().log("An attempt to connect")
        // Both checks throw before any thread is created, so a reconnect without a user or session
        // leaves the connection shut down.
        if (!isUserSet()) {
            FirebaseCrashlytics.getInstance().log("User must be set before connecting tcp client")
            throw IllegalStateException("User must be set before connecting tcp client")
        }
        if (!isSessionSet()) {
            FirebaseCrashlytics.getInstance().log("Session must be set before connecting tcp client")
            throw IllegalStateException("Session must be set before connecting tcp client")
        }
        if (tcpClient.socket  == null) {
            Log.d("Starting tcp client")

            FirebaseCrashlytics.getInstance().log("Starting new socket thread")

            // Set to now before the thread starts, so the last-received-packet time counts from
            // this connection rather than the previous one.
            tcpClient.lastReceivedPacketTimestamp = System.currentTimeMillis()
            tcpClient.socketThread = SocketThread(tcpClient)

            tcpClient.socketThread?.start()
        } else {
            // A non-null socket means the method does nothing, so callers must shut down first to
            // get a new connection.
            FirebaseCrashlytics.getInstance().log("Socket thread had already created")
        }
    }

    /**
     * Force a simple reconnect.
     */
    fun forceReconnect() {
        // Unlike reconnect(), this leaves the table state and activity alone and swallows any
        // failure after recording it, so no RECONNECT_ERROR is reported.
        FirebaseCrashlytics.getInstance().log("An attempt at a force reconnect")
        try {
            FirebaseCrashlytics.getInstance().log("forceReconnect: shutdown connection")
            shutdownConnection()
            FirebaseCrashlytics.getInstance().log("forceReconnect: try to connect")
            connect()
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().log("Error while trying a force reconnect: " + e.message)
            if (Log.LOG_ENABLED) {
                Log.e("Force reconnect failed!")
                e.printStackTrace()
            }
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }


    fun testConnectionError() {
        // Drives the full onConnectionError path with a synthetic exception.
        onConnectionError(Exception("test"))
    }

    fun testConnectionFailure() {
        // Repeats connectionBroken's teardown but shows the lost-connection message instead of the
        // broken-connection one.
        shutdownConnection()
        tcpClient.serverConnectionLost()
        tcpClient.showClientMessage(BaseApplication.getInstance().getString(R.string.error), BaseApplication.getInstance().getString(R.string.lost_connection))
        tcpClient.hideNotification()
    }
}
