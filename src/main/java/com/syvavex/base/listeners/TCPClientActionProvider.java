/*
 * Sends invite, alive, lag mode and join-table packets; ids are ints, and the alive packet takes a
 * byte mode.
 */
package com.syvavex.base.listeners;

import com.syvavex.base.data.network.LagMode;
import com.syvavex.base.domain.helpers.SendMessageHelper;
import com.syvavex.base.model.InviteType;

/** The packets DataProvider and InviteModule send through the TCP client. */
public interface TCPClientActionProvider {
    void sendInvite(int owner, int tid, InviteType type);

    void sendAlive(byte mode);

    void sendLagMode(LagMode mode, int pid, int tid, long time);

    void sendJoinTable(int tid, SendMessageHelper.JoinMode mode);
}
