/*
 * A chat message value; the defaults give isMe false, empty text and no name.
 */
package com.syvavex.base.chat

data class Message(
    val isMe: Boolean = false,
    val text: String = "",
    val namePlayer: String? = null
)
