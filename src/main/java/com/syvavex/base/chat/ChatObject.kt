/*
 * The common type of quick phrases and smileys, giving the text the picker shows.
 */
package com.syvavex.base.chat

/**
 * Something the chat picker can insert into the line being written.
 */
interface ChatObject {
    val displayedString: String
}
