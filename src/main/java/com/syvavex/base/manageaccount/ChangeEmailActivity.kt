/*
 * Lets the user confirm an email change. The email passed in EXTRA_EMAIL is shown in the form, and
 * submitting sends the text from the confirmation field with the "resend_code" action. Code 0
 * returns RESULT_OK with a refresh flag to the caller and closes the screen; other codes and
 * errors show a message.
 */
package com.syvavex.base.manageaccount

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText

import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.SendCodeInteractor
import com.zenberel.utils.MessageBox
import com.zenberel.utils.SafeProgressDialog

class ChangeEmailActivity : BaseActivity() {
    private val api = NetworkClient.getInstance().api
    private val sendCodeInteractor = SendCodeInteractor(api)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.change_email_layout)
        val intent = intent
        val extras = intent.extras
        val emailEdit = findViewById<EditText>(R.id.emailEdit)
        emailEdit?.setText(extras?.getString("EXTRA_EMAIL"))
    }

    fun sumbitButtonClick(v: View?) {
        val dialog = SafeProgressDialog.show(
            this,
            getString(R.string.wait), null
        )

        sendCodeInteractor.resendCode(
            "resend_code",
            findViewById<EditText>(R.id.confirmEditText)?.text.toString()
        ) { responce, throwable ->
            dialog?.dismiss()
            if (throwable == null) {
                // A null response maps to 99, which falls through to the generic try-again
                // message.
                val code = responce?.code ?: 99
                when (code) {
                    // EXTRA_ACTIVITY_REFRESH tells the calling ManageAccountActivity to reload.
                    0 -> {
                        val intent = Intent(this@ChangeEmailActivity, ManageAccountActivity::class.java)
                        intent.putExtra("EXTRA_ACTIVITY_REFRESH", true)
                        setResult(RESULT_OK, intent)
                        finish()
                    }
                    // Code 16 gets its own wrong-email message.
                    16 -> {
                        MessageBox.show(
                            this@ChangeEmailActivity,
                            R.string.error,
                            R.string.change_email_error_wrong_email
                        )
                    }
                    else -> MessageBox.show(this@ChangeEmailActivity, R.string.error, R.string.try_again)
                }
            } else {
                // Transport errors show the throwable's own message rather than a fixed string.
                MessageBox.show(this@ChangeEmailActivity, R.string.error, throwable.message)
            }
        }
    }

    override fun isAuthorizationRequires() = true

}
