/*
 * Handles a click on TermsActivity. It reads the table id and the invite flag from the activity's
 * intent, then either accepts an invite or joins the table, passing itself to the result callback.
 */
package com.syvavex.base.authorization.activities

import android.view.View
import com.syvavex.base.domain.helpers.SendMessageHelper
import com.zenberel.utils.Log

class TermsClickListener(val activity: TermsActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val tableId = activity.intent?.getIntExtra("table_id", -1) ?: -1
        val isInvite = activity.intent?.getBooleanExtra("is_invite", false) ?: false
        // -1 is the fallback for a missing extra, so starting the activity without a table id
        // makes this click throw.
        if(tableId == -1) {
            throw RuntimeException("You must pass INTENT_EXTRA_TABLE_ID param while starting ${activity::class.java}")
        }

        if (isInvite) {
            activity.dataProvider?.inviteModule?.acceptInvite(
                activity,
                tableId,
                true,
                AcceptInviteCallback(this)
            )
        } else {
            Log.d(activity.javaClass.simpleName, "call joinTable from Terms Activity")
            // A null dataProvider makes either branch skip the request silently.
            activity.dataProvider?.joinTable(
                activity,
                tableId,
                SendMessageHelper.JoinMode.PLAY,
                true,
                JoinTableCallback(this)
            )
        }
    }
}
