package com.syvavex.base.data.network

/**
 * A chat line this client sent, kept so the server's echo can be matched to its receiver.
 */
class OutgoingMessage(val senderPid: Int, val recieverPid: Int, val text: String)
