/*
 * Callback for when a guest has used up the games allowed without registering.
 */
package com.syvavex.base.domain.helpers

/** Told when a guest has played the games a guest may play without registering. */
interface GuestTheEndGameListener {
    fun guestTheEndGame()
}
