/*
 * Gates chat actions, ticket actions and registration prompts on whether HTTPClient reports a
 * guest player. Guests are blocked with a dialog that leads to registration. checkGuestPlayer
 * shows either a registration request or a one-time welcome, depending on stored guest state.
 */
package com.syvavex.base.domain.managers

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.syvavex.base.BaseActivity
import com.syvavex.base.authorization.activities.RegistrationActivity
import com.syvavex.base.data.preferences.UserPreference
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.ui.dialogs.DialogHelper
import com.zenberel.utils.InternetConnection

class GuestPlayerManager(private val activity: AppCompatActivity) {

    companion object {
        // Number of guest games after which registration is requested
        const val COUNT_GAME_FOR_END = 5
        const val CHAT = "CHAT"
        const val TICKET = "TICKET"
    }

    fun launchCheckGuestAndBlockAction(value: Int, action: String, callback: (() -> Unit)? = null) {
        val client = HTTPClient.getInstance()
        when {
            (client.isGuestPlayer) ->
                showGuestBlockDialog()
            else -> when (action) {
                // Requires the activity to be a BaseActivity, otherwise the cast throws; an action
                // other than CHAT or TICKET does nothing.
                CHAT -> (activity as BaseActivity).navigator.startChatActivity(value, )
                TICKET -> callback?.invoke()
            }
        }
    }

    private fun showGuestBlockDialog() {
        with(DialogHelper(activity)) {
            showGuestBlockDialog {
                hideDialog()
                startSignupActivity()
            }
        }
    }

    private fun startSignupActivity() {
        // When this check returns true, registration is not opened.
        if (InternetConnection.getInstant().notifyUserIfNoConnection(activity)) {
            return
        }

        activity.startActivity(Intent(activity, RegistrationActivity::class.java))
    }

    fun checkGuestPlayer(callback: () -> Unit) {
        HTTPClient.getInstance()?.let { client ->
            if (client.isGuestPlayer) {
                val dialog = DialogHelper(activity)
                val preference = UserPreference.getInstance()
                // The registration request takes priority: with guestGameCount at 5 the welcome is
                // skipped even if still pending, while at 4 with the flag set the welcome shows
                // once and the flag is cleared. The callback runs only through the registration
                // dialog, never for non-guests.
                if (preference.guestGameCount >= COUNT_GAME_FOR_END) {
                    dialog.showNeedRegistrGuestDialog { callback() }
                } else if (preference.isNeedShowWelcomeGuestDialog) {
                    dialog.showWelcomeGuestDialog()
                    preference.isNeedShowWelcomeGuestDialog = false
                }
            }
        }

    }

}
