/*
 * Runs a dedicated thread that opens a TCP socket to either the tournament host or the session
 * host, then becomes a Looper thread whose Handler does all socket work in order. Other code posts
 * READ, WRITE, PING, QUIT or STOP messages to loopHandler, and packets are read and written only
 * on this thread. Parsed packets, readiness, errors and lost connections are all posted back to
 * tcpClient.mainLoopHandler. Incoming frames carry a short length, a skipped header byte, a type
 * byte and then the body that Receiver parses. loopHandler is assigned before onConnectionReady is
 * posted, so the main thread can use it from that callback on.
 */
package com.syvavex.base.data.network

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.syvavex.base.BaseApplication
import com.syvavex.base.Game
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.zenberel.utils.Log
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

class SocketThread(val tcpClient: TCPClient) : Thread() {

    /**
     * Created on this thread inside run, so it is null until the connection succeeds, and it is
     * not cleared when the looper quits.
     */
    var loopHandler: Handler? = null

    private var istream: DataInputStream? = null
    private var ostream: DataOutputStream? = null

    /**
     * A value of -1 means no dominoes move has been seen yet.
     */
    private var lastMoveTimestamp: Long = -1

    override fun run() {
        Log.v("Starting socket thread")
        try {
            tcpClient.socket = Socket()
            // A read that blocks longer than 20 seconds throws, and the handler's catch treats
            // that like any other socket failure.
            tcpClient.socket?.soTimeout = 20000
            tcpClient.socket?.tcpNoDelay = true

            // A tournament takes precedence over the session host and port, and both paths allow
            // 10 seconds to connect.
            val tournament = tcpClient.dataProvider.tournament
            if (tournament != null) {
                tcpClient.socket?.connect(
                    InetSocketAddress(tournament.host, tournament.port),
                    10000
                )
            } else {
                tcpClient.socket?.connect(
                    InetSocketAddress(
                        tcpClient.sessionHost,
                        tcpClient.sessionPort
                    ), 10000
                )
            }
        } catch (e: Exception) {
            // Both references are cleared before returning, so no socket or thread is left
            // attached to tcpClient, and the looper is never started on this path.
            tcpClient.socket = null
            tcpClient.socketThread = null

            tcpClient.mainLoopHandler.post {
                tcpClient.resetTimers()
                FirebaseCrashlytics.getInstance()
                    .log("SocketThread run catch Exception $e, resetTimers and serverConnectionLost")
                tcpClient.serverConnectionLost()
            }
            return
        }

        try {
            istream = DataInputStream(tcpClient.socket?.inputStream)
            ostream = DataOutputStream(tcpClient.socket?.outputStream)

            // The Handler below uses the no-argument constructor, which binds to the current
            // thread's looper, so prepare must come first.
            Looper.prepare()
            loopHandler = object : Handler() {
                override fun handleMessage(msg: Message) {
                    // An interrupt takes effect only when the next message arrives, and that
                    // message is dropped.
                    if (isInterrupted) {
                        Log.v("Stopping socket thread")
                        Looper.myLooper()?.quit()
                        return
                    }

                    try {
                        when (msg.what) {
                            READ -> {
                                readPacket()
                            }

                            WRITE -> {
                                writePacket(msg.obj as ByteArray)
                            }

                            PING -> {
                                writePacket(msg.obj as ByteArray)
                            }

                            // The final packet is sent, then the main thread is asked to shut the
                            // connection down, while this looper keeps running.
                            QUIT -> {
                                writePacket(msg.obj as ByteArray)

                                tcpClient.mainLoopHandler.post{
                                    FirebaseCrashlytics.getInstance()
                                        .log("SocketThread msg.what == QUIT, ${msg.what}, shutdown Connection")
                                    tcpClient.connectionModule.shutdownConnection()
                                }

                                return
                            }

                            STOP -> {
                                Log.v("Stopping socket thread")
                                Looper.myLooper()?.quit()
                            }
                        }
                    } catch (e: Exception) {
                        if (Log.LOG_ENABLED) {
                            Log.e("Socket thread stoped during " + msg.what)
                            e.printStackTrace()
                        }
                        // A failed operation either ends the loop and reports a lost connection,
                        // or registers a shutdown and lets connectionModule handle the error.
                        if (tcpClient.cannotReconnect()) {
                            FirebaseCrashlytics.getInstance()
                                .log("SocketThread catch Exception $e, tcpClient.cannotReconnect()")
                            Looper.myLooper()?.quit()
                            tcpClient.mainLoopHandler.post {
                                tcpClient.resetTimers()
                                tcpClient.serverConnectionLost()
                            }
                        } else {
                            tcpClient.addShutdown()
                            tcpClient.mainLoopHandler.post {
                                FirebaseCrashlytics.getInstance()
                                    .log("Socket thread in Handler error: ${e.message}")
                                tcpClient.connectionModule.onConnectionError(e)
                            }
                        }
                    }
                }
            }

            tcpClient.mainLoopHandler.post {
                tcpClient.onConnectionReady()
            }

            // Blocks here, dispatching messages until quit is called.
            Looper.loop()
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().log("Socket thread error: ${e.message}")
            tcpClient.mainLoopHandler.post {
                tcpClient.connectionModule.onConnectionError(e)
            }
        }
    }

    @Throws(IOException::class)
    internal fun readPacket() {
        // The loop runs only while bytes are already buffered, so a READ drains what has arrived
        // instead of waiting, although readFully can still block for the rest of a frame. For
        // example, a length of 5 gives one header byte, one type byte and three body bytes.
        while (tcpClient.socket?.inputStream?.available() ?:0 > 0) {
            val len = istream?.readShort()?.toInt() ?: 0
            val packet = ByteArray(len)
            istream?.readFully(packet, 0, len)

            val bstream = ByteArrayInputStream(packet)
            val distream = DataInputStream(bstream)

            distream.readUnsignedByte() // skip header byte
            tcpClient.lastReceivedPacketTimestamp = System.currentTimeMillis()

            val typeByte = distream.readUnsignedByte()
            // The sleep runs on this thread before the post, so it also holds back every later
            // frame.
            delayDominoesMove(typeByte)
            tcpClient.mainLoopHandler.post {
                try {
                    Receiver.getInstance(tcpClient).launchReceiver(typeByte, distream)
                    distream.close()
                } catch (e: Exception) {
                    val errorMessage = "Cannot parse packet of type $typeByte"
                    Log.e(errorMessage, e)
                    // For these types, the exception is rethrown inside the main-thread runnable,
                    // so the socket thread's catch never sees it.
                    if (typeByte == 7 || typeByte == 8 || typeByte == 24) {
                        throw RuntimeException("Failed to parse message of type $typeByte", e)
                    }
                }
            }
        }
    }

    // Keeps dominoes moves (packet type 8, game id 6) from arriving too close together
    private fun delayDominoesMove(typeByte: Int) {
        if (typeByte == 8 && Game.getInstance().gameId == 6) {
            if (lastMoveTimestamp != -1L) {
                val timeDiff = System.currentTimeMillis() - lastMoveTimestamp
                // The sleep lasts the full delay, not the remaining gap. A move that arrives 300
                // ms after the previous one waits 1000 ms, and the timestamp is taken after the
                // sleep.
                if (timeDiff < DOMINOES_MIN_DELAY_BETWEEN_MOVES) {
                    try {
                        sleep(DOMINOES_MIN_DELAY_BETWEEN_MOVES.toLong())
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }
            }
            lastMoveTimestamp = System.currentTimeMillis()
        }
    }


    @Throws(IOException::class)
    internal fun writePacket(packet: ByteArray) {
        // The size prefix counts the header byte, so a 10-byte packet is written as 11, then 0,
        // then the 10 bytes.
        if (BaseApplication.getInstance().isNeedAddSizeInfoToTCPMessage()) {
            ostream?.writeShort(packet.size + 1) // add header byte
        }
        ostream?.write(0) // header byte
        ostream?.write(packet)
    }

    companion object {

        /**
         * Values for Message.what, as dispatched by loopHandler.
         */
        const val READ = 1
        const val WRITE = 2
        const val PING = 3
        const val QUIT = 4
        const val STOP = 5

        /**
         * The value is in milliseconds.
         */
        private const val DOMINOES_MIN_DELAY_BETWEEN_MOVES = 1000
    }
}
