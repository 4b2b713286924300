/*
 * Runs the sign-up server calls: plain registration, a two-step phone registration and a user name
 * availability check, each reporting back through caller callbacks. Every call goes through an
 * interactor built on the shared NetworkClient API and answers in a (result, error) callback. A
 * failure that comes with an error shows one generic sign-up message through showError, and a
 * response code above zero is a refusal from the server. The phone flow chains registration into
 * setphone and keeps the progress dialog in a field so the second step can dismiss it.
 */
package com.syvavex.base.domain.helpers

import android.app.Activity
import android.app.ProgressDialog
import com.syvavex.base.R
import com.syvavex.base.data.model.checkName.CheckNameRequest
import com.syvavex.base.data.model.registration.RegistrationRequest
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.CheckNameInteractor
import com.syvavex.base.data.network.interactors.RegistrationInteractor
import com.zenberel.utils.Log
import com.zenberel.utils.MessageBox
import com.zenberel.utils.SafeProgressDialog

class RegistrationTaskHelper(private val activity: Activity) {

    private val api = NetworkClient.getInstance().api
    private val registrationInteractor = RegistrationInteractor(api)
    private val checkNameInteractor = CheckNameInteractor(api)

    /**
     * Only the phone flow uses this field; launchRegistrationTask keeps its dialog in a local.
     */
    private var waitDialog: ProgressDialog? = null

    fun launchRegistrationTask(email: String, userName: String, passwd: String, callback: (Int) -> Unit) {
        val waitDialog = SafeProgressDialog.show(
            activity,
            activity.getString(R.string.loading),
            activity.getString(R.string.wait)
        )
        val regRequest = RegistrationRequest(
            email = email,
            userName = userName,
            passwd = passwd,
            command = "reg"
        )
        registrationInteractor.registration(regRequest) { result, error ->
            waitDialog?.dismiss()
            if (error != null) {
                showError(error)
            } else {
                // A missing response counts as a failure
                val code = if (result == null) 99 else result.code ?: 0
                if (code > 0) {
                    // Only code 26 also calls back, passing 26; code 28 and any other positive
                    // code only show a message and never call the caller.
                    when (code) {
                        28 -> MessageBox.show(activity, R.string.error, R.string.signup_failed_bad_password)
                        26 -> {
                            MessageBox.show(
                                activity,
                                R.string.error,
                                String.format(activity.getString(R.string.signup_failed_user_name), userName)
                            )
                            callback(26)
                        }
                        else -> MessageBox.show(activity, R.string.error, R.string.signup_failed)
                    }
                } else {
                    callback(0)
                }
            }
        }
    }

    fun launchRegPhoneTask(phone: String, userName: String, passwd: String, uid: String, callback: () -> Unit) {
        waitDialog = SafeProgressDialog.show(
            activity,
            activity.getString(R.string.loading),
            activity.getString(R.string.wait)
        )
        val regRequest = RegistrationRequest(
            phone = phone,
            userName = userName,
            passwd = passwd,
            command = "reg"
        )
        // Any result without an error moves on to setphone with its session and user, each of
        // which is null if the result is null.
        registrationInteractor.registration(regRequest) { result, error ->
            if (error != null) {
                waitDialog?.dismiss()
                showError(error)
            } else {
                launchSetPhoneTask(phone, uid, result?.session, result?.usr, callback)
            }
        }
    }

    private fun launchSetPhoneTask(userPhone: String, userUid: String, userSid: String?, userLogin: String?, callback: () -> Unit) {
        val regRequest = RegistrationRequest(
            usr = userLogin,
            session = userSid,
            phone = userPhone,
            command = "setphone",
            uid = userUid
        )
        // Codes follow the same rule as plain registration: a null result becomes 99, a null code
        // becomes 0, and only 0 reaches the callback.
        registrationInteractor.setPhoneTask(regRequest) { result, error ->
            waitDialog?.dismiss()
            if (error != null) {
                showError(error)
            } else {
                // A missing response counts as a failure
                val code = if (result == null) 99 else result.code ?: 0
                if (code > 0) {
                    MessageBox.show(activity, R.string.error, R.string.signup_failed)
                } else {
                    callback()
                }
            }
        }
    }

    fun launchCheckNameTask(userNameText: String, hash: Int, callback: (Int, String, Int) -> Unit) {
        // The callback writes both of these before it calls back, so their initial values are
        // never passed out.
        var description: String = ""
        var status: Int = 0

        val request = CheckNameRequest("is_name_available", userNameText)
        checkNameInteractor.checkAvailableName(request) { response, error ->
            if (error != null) {
                // 11 is the status reported for a network error and, through the elvis, for a null
                // response.
                status = 11
                description = activity.getString(R.string.signup_note1_failed)
                showError(error)
            } else {
                status = response?.code ?: 11
                description = response?.descr ?: ""
            }
            // The hash is passed back unchanged, together with the status and description.
            callback(status, description, hash)
        }
    }



    private fun showError(error: Throwable) {
        // Logging depends on Log.LOG_ENABLED, but the user message is shown either way.
        if (Log.LOG_ENABLED) {
            Log.e("Failed to register")
            Log.e("Error = " + error.message)
        }
        MessageBox.show(activity, R.string.error, R.string.signup_failed)
    }
}
