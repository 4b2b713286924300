/*
 * Keeps the list of pending table invitations and publishes each new list through
 * invitationsObserver. Every change builds a fresh copy and passes it to setInvitations, which
 * swaps the field and the flow value together. gotInvite filters incoming invites by table id,
 * table existence, do-not-disturb, free-only mode, full tables and the current player's state
 * before calling addInvite. acceptInvite checks the table, funds and terms before sending a join.
 * rejectInvite sends a decline and removes the entry.
 */
package com.syvavex.base.invites

import android.content.Context
import android.content.Intent
import android.graphics.Color
import com.syvavex.base.BaseApplication
import com.syvavex.base.Mode
import com.syvavex.base.R
import com.syvavex.base.SoundEngine
import com.syvavex.base.authorization.activities.TermsActivity
import com.syvavex.base.domain.helpers.SendMessageHelper
import com.syvavex.base.listeners.TCPClientActionProvider
import com.syvavex.base.misc.DataProvider
import com.syvavex.base.model.BaseTable
import com.syvavex.base.model.InviteType
import com.zenberel.utils.Log
import com.zenberel.utils.MessageBox
import java.util.LinkedList
import kotlinx.coroutines.flow.MutableStateFlow

class InviteModule(val dataProvider: DataProvider, val tcpClientActionProvider: TCPClientActionProvider) {
    /**
     * Starts as an empty LinkedList that is also the flow's first value; later values are
     * ArrayList copies.
     */
    private var invitations: MutableList<BaseTable> = LinkedList()
    /**
     * Every change must pass through here, or observers never see it.
     */
    private fun setInvitations(value: MutableList<BaseTable>) {
        invitations = value
        invitationsObserver.value = value
    }

    val invitationsObserver: MutableStateFlow<List<BaseTable>> = MutableStateFlow(invitations)


    fun acceptInvite(
        context: Context,
        tableId: Int,
        eulaAccepted: Boolean,
        callback: (() -> Unit)? = null,
    ): Boolean {
        // Checks run in order: missing table, full table, funds for a paid table, terms for a paid
        // table. The first one that fails returns false and no join is sent; a cost of 0 skips the
        // last two.
        val table = dataProvider.getTable(tableId)

        val error = context.getString(R.string.join_table_error_1s_2s)
        // The table id is shown plus one, so table 0 appears as 1 in the error text.
        val tableStr = String.format(
            error,
            context.getString(R.string.join_l), "${tableId.inc()}"
        )

        if (table == null) {
            MessageBox.show(context, tableStr, R.string.join_table_not_found)
            return false
        } else if (table.isAllPlaying) {
            MessageBox.show(context, tableStr, R.string.join_table_too_full)
            return false
        } else if (table.opt.cost > 0 && !dataProvider.haveSufficientFunds(
                context,
                table
            )
        ) {
            return false
        } else if (table.opt.cost > 0 && !eulaAccepted) {
            // Opens the terms screen with the table id and an invite flag instead of joining; the
            // method still returns false.
            val intent = Intent(context, TermsActivity::class.java)
            intent.putExtra("table_id", tableId)
            intent.putExtra("is_invite", true)
            context.startActivity(intent)
            return false
        }
        tcpClientActionProvider.sendJoinTable(tableId, SendMessageHelper.JoinMode.INVITED)
        // The callback runs only after the join has been sent.
        callback?.invoke()
        return true
    }

    fun rejectInvite(table: BaseTable?): Boolean {
        // Only a table in the current list can be declined; null or unknown tables return false
        // and nothing is sent.
        if (table == null || !invitations.contains(table)) {
            return false
        }
        tcpClientActionProvider.sendInvite(table.owner, table.tid, InviteType.DECLINE)
        removeInvite(table)
        return true
    }

    fun addInvite(table: BaseTable) {
        // A table already in the list (by equals) is not added twice and nothing is published.
        if (!invitations.contains(table)) {
            val newList = ArrayList<BaseTable>()
            newList.addAll(invitations)
            newList.add(table)
            setInvitations(newList)
        }
    }

    fun removeInvite(table: BaseTable) {
        val itemIndex = invitations.indexOf(table)
        if (itemIndex != -1) {
            val newList = ArrayList<BaseTable>()
            newList.addAll(invitations)
            newList.removeAt(itemIndex)
            setInvitations(newList)
        }
    }

    fun clearInvites() {
        // An already empty list is left as is, so no new value is published.
        if (invitations.size > 0)
            setInvitations(ArrayList())
    }

    fun gotInvite(tid: Int, type: InviteType) {
        if (tid < 0) {
            Log.w("Error on gotInvite: invalid params: $tid")
            return
        }
        val table = dataProvider.getTable(tid)
        if (table == null) {
            Log.w("Error on gotInvite: table doesn't exist: $tid")
            return
        }
        // Under do-not-disturb every invite except a DECLINE is answered with an automatic decline
        // to the owner and not stored.
        if (dataProvider.doNotDisturb && type != InviteType.DECLINE) {
            tcpClientActionProvider.sendInvite(table.owner, tid, InviteType.DECLINE)
            return
        }
        // In free-only mode, invites to paid tables are dropped without sending a decline.
        if (Mode.getCurrentMode() == Mode.ONLY_FREE && table.opt.cost != 0) {
            return
        }
        when (type) {
            InviteType.IND, InviteType.ALL, InviteType.SIMILAR -> {
                // A full table drops the invite for all three kinds, again without a decline.
                if (table.isAllPlaying) {
                    return
                }
                val player = dataProvider.currentPlayer
                /*shown if the player exists, does not own the table and is not playing; individual invites are always shown*/
                val allowShowInvite =
                    (player != null && !player.isMyTable(table) && player.isNotPlayer())
                if (!allowShowInvite && type != InviteType.IND) {
                    return
                }
                addInvite(table)
                // Only ALL invites from a non-negative owner who is found and not ignored add a
                // chat line; the invite is stored and the sound plays regardless.
                if (type == InviteType.ALL && table.owner > -1) {
                    val invitingPlayer = dataProvider.getPlayer(table.owner)
                    if (invitingPlayer != null && !invitingPlayer.isIgnored) {
                        // Blue marks an owner who is a money player, black any other.
                        val color = if (invitingPlayer.isMoneyPlayer) Color.BLUE else Color.BLACK
                        val msg = String.format(
                            ">>%s: %s <%s>.",
                            BaseApplication.getInstance().getString(R.string.chat_target_all),
                            BaseApplication.getInstance()
                                .getString(R.string.chat_you_are_invited),
                            table.tableNumber
                        )
                        dataProvider.showMessage(invitingPlayer.name, color, msg, -4, 0)
                    }
                }
                SoundEngine.getInstance().playSound(SoundEngine.Sound.INFO, SoundEngine.Category.INVITATION)
            }

            // A decline only shows a message for the table id; the invitation list is not changed.
            InviteType.DECLINE -> dataProvider.showMessage(
                BaseApplication.getInstance().getString(R.string.chat_your_invitation_declined),
                tid, 0
            )

            else -> {}
        }
    }
}
