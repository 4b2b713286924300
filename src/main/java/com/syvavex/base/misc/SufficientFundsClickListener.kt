/*
 * Dialog button handler that starts ticket buying on the current activity, ignoring which button
 * was pressed.
 */
package com.syvavex.base.misc

import android.content.DialogInterface
import androidx.appcompat.app.AppCompatActivity
import com.syvavex.base.BaseActivity
import com.syvavex.base.purchaseTickets.TicketPurchase

object SufficientFundsClickListener: DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Buying is skipped when the tracked activity is absent or already finishing.
        if (BaseActivity.currentActivity != null && BaseActivity.currentActivity?.isFinishing == false) {
            TicketPurchase.instance.startBuyTickets(BaseActivity.currentActivity as AppCompatActivity)
        }
    }
}
