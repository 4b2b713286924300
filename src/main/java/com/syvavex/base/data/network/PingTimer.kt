/*
 * Keeps a TCP connection checked by reposting itself on a Handler. Each run sends a one-byte ping
 * through the socket thread's loop handler, then compares the time since the last received packet
 * with fixed limits. A shorter silence triggers a lag request, sent at most once per five seconds.
 * A longer one either reports a connection error or shuts the connection down and tells the client
 * it was lost, depending on how recently a reconnection was tried. start begins the cycle and stop
 * ends it.
 */
package com.syvavex.base.data.network

import android.os.Handler
import android.os.Message
import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.zenberel.utils.Log
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

class PingTimer(val tcpClient: TCPClient) : Runnable {
    /**
     * Delay between runs in ms; a change applies from the next post, since start and run read it
     * each time they post.
     */
    var pingInterval: Long = 12000
    private var running = false
    private var handler: Handler? = null

    fun start(handler: Handler) {
        running = true
        this.handler = handler
        handler.postDelayed(this, pingInterval)
    }

    fun stop() {
        if (running) {
            running = false
            handler?.removeCallbacks(this)
            handler = null
        }
    }

    /**
     * Any exception inside is logged and dropped, and the repost below sits outside the try, so
     * one failed run does not end the cycle.
     */
    override fun run() {
        try {
            if (tcpClient.getSocketThreadIfAlive() != null) {
                if (tcpClient.socketThread?.loopHandler != null) {
                    val bos = ByteArrayOutputStream()
                    val outStream = DataOutputStream(bos)
                    // ping command
                    outStream.writeByte(6)
                    // 3: send data message for the socket loop
                    val message = Message.obtain(
                        tcpClient.socketThread?.loopHandler,
                        3,
                        bos.toByteArray()
                    )
                    tcpClient.socketThread?.loopHandler?.sendMessage(message)
                    outStream.close()
                    val now = System.currentTimeMillis()
                    val diff = now - tcpClient.lastReceivedPacketTimestamp
                    // Example: a diff of 20000 takes the lag branch, a diff of 40000 takes the
                    // connection branch, and 15000 or less does nothing more this round.
                    if (diff > DELAY_BEFORE_CONNECTION_CHECK) {
                        if (diff > MAX_TIME_IDLE) {
                            // Max time to keep reestablishing connection, after that the connection is treated as lost
                            if (now - tcpClient.connectionModule
                                    .lastReconnectionAttempt > 120000
                            ) {
                                // Reached when the last reconnection attempt was more than 120000
                                // ms ago, e.g. 150000; otherwise the shutdown path below runs.
                                tcpClient.connectionModule
                                    .onConnectionError(Exception("No incoming messages for $diff" + "ms"))
                            } else {
                                FirebaseCrashlytics.getInstance().log("PingTimer.run, try shutdownConnection")
                                tcpClient.connectionModule.shutdownConnection()
                                tcpClient.showClientMessage(
                                    BaseApplication.getInstance().getString(R.string.error),
                                    BaseApplication.getInstance()
                                        .getString(R.string.broken_connection)
                                )
                                tcpClient.hideNotification()
                                FirebaseCrashlytics.getInstance().log("PingTimer.run, serverConnectionLost")
                                tcpClient.serverConnectionLost()
                            }
                        } else {
                            Log.d("$diff" + "ms since last packet recieved, sending lag")
                            val sinceLastLag = now - tcpClient.lastLagCheckTimestamp
                            // Example: if the last lag request went out 3000 ms ago, none is sent.
                            // The timestamp is reset only when a request is sent, and a missing
                            // current player sends pid 0.
                            if (sinceLastLag > MAX_LAG_FREQUENCY) {
                                tcpClient.lastLagCheckTimestamp = System.currentTimeMillis()
                                tcpClient.messageHelper
                                    .sendLagMode(LagMode.LAG_REQ, tcpClient.dataProvider.currentPlayer?.pid ?: 0, -1, 0)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            if (Log.LOG_ENABLED) {
                Log.e("Skipping ping loop run")
                e.printStackTrace()
            }
        }
        // stop clears both running and handler, so once it has been called this check keeps the
        // run from posting itself again.
        if (running && handler != null) {
            (handler as Handler).postDelayed(this, pingInterval)
        }
    }

    companion object {
        /**
         * Max delay between messages to send lag request.
         */
        private const val MAX_LAG_FREQUENCY = 5000

        /**
         * Max delta between last message time and the moment when we start to worry
         * about connection.
         */
        private const val DELAY_BEFORE_CONNECTION_CHECK = 15000

        private const val MAX_TIME_IDLE = 30 * 1000
    }
}
