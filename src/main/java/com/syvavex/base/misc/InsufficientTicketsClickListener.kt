/*
 * Dialog button handler that, for any button pressed, opens the ticket purchase flow on the
 * activity tracked by BaseActivity.
 */
package com.syvavex.base.misc

import android.content.DialogInterface
import androidx.appcompat.app.AppCompatActivity
import com.syvavex.base.BaseActivity
import com.syvavex.base.purchaseTickets.TicketPurchase

object InsufficientTicketsClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Does nothing when no activity is tracked or the tracked one is finishing.
        if (BaseActivity.currentActivity != null && BaseActivity.currentActivity?.isFinishing == false) {
            TicketPurchase.instance.startBuyTickets(BaseActivity.currentActivity as AppCompatActivity)
        }
    }
}
