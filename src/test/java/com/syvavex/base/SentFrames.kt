/*
 * Intercepts outgoing game frames without a network. capture finds the TCPClient that
 * SendMessageHelper's singleton holds and gives it a new SocketThread. That thread's loop handler
 * adds each message's byte array to the returned list instead of queuing it. chat then reads one
 * such frame back as text.
 */
package com.syvavex.base

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.syvavex.base.data.network.SocketThread
import com.syvavex.base.data.network.TCPClient
import com.syvavex.base.domain.helpers.SendMessageHelper
import java.io.ByteArrayInputStream
import java.io.DataInputStream

/** Records the frames SendMessageHelper hands to the socket thread (its client is the first one made in this JVM). */
object SentFrames {
    fun capture(): MutableList<ByteArray> {
        val app = BaseApplication.getInstance().connectManager.tcpClient!!
        val field = SendMessageHelper::class.java.getDeclaredField("client").apply { isAccessible = true }
        val client = field.get(SendMessageHelper.getInstance(app)) as TCPClient
        val frames = mutableListOf<ByteArray>()
        client.socketThread = SocketThread(client).apply {
            loopHandler = object : Handler(Looper.getMainLooper()) {
                // Every message posted to the handler arrives here. Returning the add result
                // reports it as queued, and nothing runs on the looper.
                override fun sendMessageAtTime(msg: Message, uptimeMillis: Long): Boolean = frames.add(msg.obj as ByteArray)
            }
        }
        return frames
    }

    /** A chat frame (type 1) as "mode pid text". */
    fun chat(frame: ByteArray): String = DataInputStream(ByteArrayInputStream(frame)).run {
        // check throws IllegalStateException when the first byte isn't 1. For example, the byte 1,
        // the shorts 2 and 7, then "hi" as UTF give "2 7 hi".
        check(readByte().toInt() == 1); "${readShort()} ${readShort()} ${readUTF()}"
    }
}
