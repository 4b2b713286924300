/*
 * Callback telling that a waiting progress dialog may be closed.
 */
package com.syvavex.base.listeners;

/** Told by the TCP client when a waiting progress dialog may close. */
public interface TCPClientEventListener {
    void canCloseProgressDialog();
}
