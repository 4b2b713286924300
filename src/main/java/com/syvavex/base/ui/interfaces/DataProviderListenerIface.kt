package com.syvavex.base.ui.interfaces

/** Told when the own player has left the table, so the screen can return to the main hall. */
interface DataProviderListenerIface {
    fun startMainHallActivityWhenLeaveTable()
}
