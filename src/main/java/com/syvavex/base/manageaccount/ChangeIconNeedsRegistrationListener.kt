/*
 * A dialog button handler that, for any button, starts the signup confirmation screen through the
 * activity's navigator.
 */
package com.syvavex.base.manageaccount

import android.content.DialogInterface

/**
 * Uploading a picture needs a confirmed account: opens the confirmation screen.
 */
class ChangeIconNeedsRegistrationListener(private val activity: ChangeIconActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        activity.navigator.startConfirmSignupActivity()
    }
}
