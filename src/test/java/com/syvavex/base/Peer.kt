/*
 * Opens a second raw TCP connection to the StandInServer and speaks its framing directly, so a
 * test can act as another player. The constructor registers a session id for the name in the
 * server data. It then starts a daemon reader that appends each incoming body to got, and sends an
 * opening frame carrying the name and that session id. Each frame on the wire is a two-byte length
 * followed by the body. send builds a body as a zero byte, the type byte, then whatever the caller
 * writes.
 */
package com.syvavex.base

import standin.Data
import standin.StandInServer
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.ByteArrayOutputStream
import java.net.Socket
import java.util.Collections

/** A second player's game session on the stand-in (raw frames), for jobs that need two players. */
class Peer(server: StandInServer, data: Data, val name: String) : AutoCloseable {
    private val socket = Socket("127.0.0.1", server.tcpPort())
    private val out = DataOutputStream(socket.getOutputStream())
    /** Frames received: type followed by the payload. */
    val got: MutableList<ByteArray> = Collections.synchronizedList(mutableListOf())

    init {
        // The session must exist in the data before the opening frame names it.
        data.sessions["peer-$name"] = name
        Thread {
            val inp = DataInputStream(socket.getInputStream())
            // Each body's first byte is dropped before it is stored. The loop ends quietly when
            // the socket closes, because readShort or readFully throws and runCatching absorbs it.
            runCatching { while (true) ByteArray(inp.readShort().toInt()).also { inp.readFully(it); got += it.copyOfRange(1, it.size) } }
        }.apply { isDaemon = true }.start()
        send(0x7F) { writeByte(0); writeUTF(name); writeUTF("peer-$name") }
    }

    fun send(type: Int, body: DataOutputStream.() -> Unit) {
        val b = ByteArrayOutputStream().also { DataOutputStream(it).apply { writeByte(0); writeByte(type); body() } }.toByteArray()
        // Locking on the stream keeps frames written from different threads from interleaving.
        synchronized(out) { out.writeShort(b.size); out.write(b); out.flush() }
    }

    fun chat(mode: Int, tid: Int, text: String) = send(1) { writeShort(mode); writeShort(tid); writeUTF(text) }
    fun join(tid: Int, mode: Int = 0) = send(2) { writeShort(tid); writeByte(mode) }
    fun table() = send(3) { writeShort(-1); write(ByteArray(26)) }
    fun invite(type: Int, pid: Int, tid: Int) = send(0x0C) { writeByte(type); writeShort(pid); writeShort(tid) }

    /**
     * Errors from the last frame are ignored so the socket always closes.
     */
    override fun close() { runCatching { send(5) {} }; socket.close() }
    /** The connection lost without a QUIT. */
    fun drop() = socket.close()
}
