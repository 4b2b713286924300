/*
 * Builds and shows this activity's dialogs: reconnection and progress overlays, guest prompts,
 * confirmation and registration prompts, and plain alerts. Several custom dialogs share the single
 * alertDialog slot, and their inflated layout is kept in dialogView. Showing one of those replaces
 * the earlier reference, and hideDialog, findButton and findTextView act on the latest. The
 * progress dialog appears only while that slot is empty, and the error and alert dialogs hide the
 * stored dialog without clearing it. The listener classes at the bottom either forward button taps
 * to caller callbacks or just dismiss.
 */
package com.syvavex.base.ui.dialogs

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.ui.navigators.ActivityNavigator
import com.zenberel.utils.ButtonPlus

class DialogHelper(private val activity: AppCompatActivity) {

    /**
     * Holds the currently tracked dialog. hideDialog dismisses it and sets it to null, and
     * showProgressDialog treats null as nothing shown.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * Holds the most recently inflated layout. findButton and findTextView search only this view.
     */
    private var dialogView: View? = null


    fun hideDialog() {
        // When the activity is finishing or destroyed, nothing is dismissed and the slot keeps its
        // reference.
        if (activity.isFinishing || activity.isDestroyed) return
        alertDialog?.dismiss()
        alertDialog = null
    }

    /**
     * Re-read from the display in pixels on every access. Used to size the welcome dialog.
     */
    private val width: Int
        get() {
            val displayMetrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            return displayMetrics.widthPixels
        }

    private val height: Int
        get() {
            val displayMetrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            return displayMetrics.heightPixels
        }


    fun showReconnectionDialog() {
        dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_reconnection, null)
        val builder = AlertDialog.Builder(activity)
        alertDialog = builder.create().apply {
            setView(dialogView)
            // The transparent decor lets the layout draw its own background. Because the dialog is
            // not cancelable, only hideDialog removes it.
            window?.decorView?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setCancelable(false)
            show()
        }
    }

    /**
     * The dialog is not stored in the slot. Yes passes true and No passes false. Closing it with
     * back or an outside tap calls nothing, since the dialog stays cancelable.
     */
    fun showRequestDialog(callback: (Boolean) -> Unit) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Do you want to use biometric data for authentication?")

        builder.setPositiveButton("Yes", RequestDialogYesListener(callback))
        builder.setNegativeButton("No", RequestDialogNoListener(callback))
        builder.show()
    }

    fun showWelcomeGuestDialog() {
        dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_welcom_guest, null)
        dialogView?.apply {
            findViewById<ButtonPlus>(R.id.cancelButton)?.apply {
                setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        hideDialog()
                    }
                })
            }
        }
        val welcomMessage = String.format(activity.getString(R.string.welcom_to_app),activity.getString(R.string.app_name))
        dialogView?.findViewById<TextView>(R.id.welcomTextView)?.apply {
            text = welcomMessage
        }

        alertDialog = AlertDialog.Builder(activity).create()?.apply {
            setView(dialogView)
            setCancelable(true)
            window?.decorView?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            show()
            // The size is set after show so it applies to the shown window. On a 1080 by 1920
            // display this gives 972 by 1728.
            window?.setLayout((width * .9).toInt(), (height * .9).toInt())
        }
    }

    /**
     * The dialog is not cancelable, so OK is the only way out. OK clears the slot before the
     * optional callback runs.
     */
    fun showNeedRegistrGuestDialog(callback: (() -> Unit)?){
         alertDialog = AlertDialog.Builder(activity)
                 .setTitle(activity.getString(R.string.oops))
                 .setMessage(activity.getString(R.string.guest_need_registered))
                 .setPositiveButton(activity.getString(R.string.ok),object : DialogInterface.OnClickListener{
                     override fun onClick(di: DialogInterface?, i: Int) {
                         hideDialog()
                         callback?.invoke()
                     }
                 }).create().apply { setCancelable(false) }

        alertDialog?.show()
    }

    /**
     * Cancel removes the dialog through hideDialog. Sign up only invokes the callback and leaves
     * closing the dialog to the caller.
     */
    fun showGuestBlockDialog(callback: (() -> Unit)? = null) {
        dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_guest_need_registration, null)
        alertDialog = AlertDialog.Builder(activity).create()
        dialogView?.findViewById<ButtonPlus>(R.id.cancelButton)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                hideDialog()
            }
        })
        dialogView?.findViewById<ButtonPlus>(R.id.signupButton)?.setOnClickListener(SignupButtonListener(callback))

        alertDialog?.apply {
            setView(dialogView)
            setCancelable(true)
        }?.also { it.show() }
    }

    fun showProgressDialog() {
        // Does nothing while any dialog is held in the slot, including one only hidden by
        // showErrorDialog or showAlertDialog. This way repeated calls never stack spinners.
        if (alertDialog == null) {
            dialogView = LayoutInflater.from(activity).inflate(R.layout.progress_view, null)
            val builder = AlertDialog.Builder(activity)
            alertDialog = builder
                    .create().apply {
                        setView(dialogView)
                        setCancelable(false)
                        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        show()
                    }
        }
    }

    /**
     * The dialog is not stored in the slot. Confirm casts the activity to BaseActivity, so the
     * helper must be built with one or the tap throws ClassCastException.
     */
    fun showDialogEmailNotConfirmed() {
        val dialog = AlertDialog.Builder(activity)
                .setTitle(R.string.confirm_requared_title)
                .setMessage(R.string.confirm_requared_message)
                .setPositiveButton(R.string.confirm, object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        val activityNavigator = (activity as BaseActivity).navigator
                        activityNavigator.startConfirmSignupActivity()
                        di.dismiss()
                    }
                })
                .setNegativeButton(R.string.cancel, EmailNotConfirmedCancelListener)
                .create()
        dialog.show()
    }

    /**
     * Returns null when no layout has been inflated, when the id is absent, or when the view is
     * not a ButtonPlus.
     */
    fun findButton(b: Int): ButtonPlus? {
        val button = dialogView?.findViewById<View>(b)
        return if (button is ButtonPlus) {
            button
        } else {
            null
        }
    }

    fun findTextView(b: Int): TextView? {
        val button = dialogView?.findViewById<View>(b)
        return if (button is TextView) {
            button
        } else {
            null
        }
    }

    /**
     * A null message falls back to the moderator-approval text. The dialog cannot be cancelled, so
     * OK, which closes it and then runs the callback, is the only exit.
     */
    fun showPendingApprovalAlert(message: String? = null, callback: (() -> Unit)?) {
        val dialog = AlertDialog.Builder(activity)
                .setMessage(message ?: activity.getString(R.string.post_pending_approval_moderator))
                .setCancelable(false)
                .setPositiveButton(R.string.ok, PendingApprovalOkListener(callback))
                .create()
        dialog.show()
    }

    fun showErrorDialog(error: String?) {
        // hide keeps the stored reference, so hideDialog can still dismiss the dialog later, and
        // showProgressDialog stays blocked until then.
        alertDialog?.run { if (this != null) this.hide() }
        AlertDialog.Builder(activity).apply {
            this.setTitle(error ?: "Error")
            this.setPositiveButton("Ok", ErrorOkListener)
            this.show()
        }
    }

    /**
     * A null title or message shows as empty text. OK closes the alert and then runs the optional
     * callback.
     */
    fun showAlertDialog(title: String?, message: String?, callback: (() -> Unit)? = null) {
        alertDialog?.run { if (this != null) this.hide() }
        AlertDialog.Builder(activity).apply {
            this.setTitle(title ?: "")
            this.setMessage(message ?: "")
            this.setPositiveButton("Ok", object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface?, i: Int) {
                    callback?.invoke()
                }
            })
            this.show()
        }
    }

    /**
     * Uses the platform AlertDialog. OK chooses the next screen from HTTPClient state in order:
     * VIP, then neither email nor phone confirmed, then registration incomplete. For example, a
     * non-VIP with a confirmed email and incomplete registration goes to VIP signup, and a
     * complete registration starts nothing.
     */
    fun showFullRegistrationRequaredDialog() {
        val activityNavigator = ActivityNavigator(activity)
        android.app.AlertDialog.Builder(activity).apply {
            setMessage(R.string.main_menu_full_registration_requared)
            setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface?, i: Int) {
                    if (HTTPClient.getInstance().isVIP) {
                        activityNavigator.startVipSignupActivity(activity)
                    } else if (!HTTPClient.getInstance().isEmailConfirmed && !HTTPClient.getInstance().isPhoneConfirmed) {
                        activityNavigator.startConfirmSignupActivity(activity)
                        di?.dismiss()
                    } else if (!HTTPClient.getInstance().isRegistrationComplete) {
                        activityNavigator.startVipSignupActivity(activity)
                    }
                }
            })
            setNegativeButton(R.string.cancel, null)
        }.create().show()
    }

}

private class RequestDialogYesListener(private val callback: (Boolean) -> Unit) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        callback(true)
    }
}

private class RequestDialogNoListener(private val callback: (Boolean) -> Unit) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        callback(false)
    }
}

/**
 * Forwards a Sign up tap. A null callback makes the tap do nothing.
 */
private class SignupButtonListener(private val callback: (() -> Unit)?) : View.OnClickListener {
    override fun onClick(p0: View?) {
        callback?.invoke()
    }
}

/**
 * Holds no state, so one shared instance serves every email-confirmation dialog.
 */
private object EmailNotConfirmedCancelListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        di?.dismiss()
    }
}

private class PendingApprovalOkListener(private val callback: (() -> Unit)?) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        callback?.invoke()
    }
}

private object ErrorOkListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        di?.dismiss()
    }
}
