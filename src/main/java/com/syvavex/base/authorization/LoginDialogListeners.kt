/*
 * Click handlers for the login's alert dialogs: two of them open another screen, and the others
 * only close the dialog.
 */
package com.syvavex.base.authorization

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import com.syvavex.base.authorization.activities.ConfirmSignupActivity

/** "Settings" of the connection-error message: opens the network settings. */
class ConnectionSettingsClickListener(private val context: Context) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // No new-task flag is added, so context needs to be an Activity. The dialog is not closed
        // and stays behind the settings screen.
        context.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
    }
}

/**
 * Closes the dialog; a null dialog is ignored.
 */
class CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}

/** "Confirm" of the email-not-confirmed dialog: opens the sign-up confirmation. */
class VerifiedEmailConfirmClickListener(private val context: Context) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Starts the confirmation screen first, then closes the dialog; context again needs to be
        // an Activity.
        context.startActivity(Intent(context, ConfirmSignupActivity::class.java))
        dialog?.dismiss()
    }
}

class VerifiedEmailCancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}
