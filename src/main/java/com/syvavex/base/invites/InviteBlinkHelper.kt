/*
 * Makes an invitation count badge blink when the number of invitations rises.
 * onInvitationsListChanged writes the count and compares it with activeInvites. On an increase it
 * resets blinkCount and posts invitesBlink. invitesBlink toggles the badge and reposts itself
 * until four toggles are done, then leaves the badge visible.
 */
package com.syvavex.base.invites

import android.os.Handler
import android.view.View
import android.widget.TextView
import com.syvavex.base.model.BaseTable

class InviteBlinkHelper {
    private val handler = Handler()
    private var invitationsCountBadge: TextView? = null
    private var activeInvites = 0
    private var blinkCount = 0

    fun onInvitationsListChanged(newList: List<BaseTable>?, view: TextView) {
        this.invitationsCountBadge = view
        val invitesCount = newList?.size ?: 0
        invitationsCountBadge?.text = invitesCount.toString()
        // An equal or smaller count only updates the text.
        if (invitesCount > activeInvites) {
            blinkCount = 0
            handler.post(invitesBlink)
        }
        activeInvites = invitesCount
    }

    private val invitesBlink: Runnable = object : Runnable {
        override fun run() {
            val vis = invitationsCountBadge?.visibility
            if (vis != null && vis == View.INVISIBLE) {
                invitationsCountBadge?.visibility = View.VISIBLE
            } else {
                invitationsCountBadge?.visibility = View.INVISIBLE
            }

            blinkCount++

            if (blinkCount < 4) {
                if (vis != null && vis == View.INVISIBLE) {
                    handler.postDelayed(this, 130)
                } else {
                    handler.postDelayed(this, 500)
                }
            } else {
                invitationsCountBadge?.visibility = View.VISIBLE
            }
        }
    }

}
