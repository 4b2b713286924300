/*
 * Callback for server messages to the user, network errors, and the connection dropping or coming
 * back.
 */
package com.syvavex.base.listeners;

import com.syvavex.base.domain.managers.ConnectManager;

/** Receives the TCP client's messages for the user and its connection events. */
public interface OnServerIssuesListener {
    void showClientMessage(String title, String error);

    void onErrorOccurred(ConnectManager.NetworkError error);

    void onConnectionLost();

    void onConnectionEstablished();
}
