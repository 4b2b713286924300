/*
 * Changes the account password. onCreate sets the layout, wires the submit and back buttons, and
 * reads the noPass extra, hiding the old-password field when it is "1". On submit, the new and
 * confirm fields must be filled in and must match; only then is a progress dialog shown and a
 * ChangePasswordRequest sent, carrying either the old password or null. A response with code 0
 * returns RESULT_OK with a refresh flag and finishes. Other codes show the server's descr, and an
 * error or a null response shows a retry message.
 */
package com.syvavex.base.manageaccount

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.data.model.changePassword.ChangePasswordRequest
import com.syvavex.base.data.network.ApiService
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.ChangePasswordInteractor
import com.zenberel.utils.MessageBox
import com.zenberel.utils.SafeProgressDialog

class ChangePasswordActivity : BaseActivity() {

    override fun isAuthorizationRequires(): Boolean = true

    private val api: ApiService = NetworkClient.instance.api
    private val interactor = ChangePasswordInteractor(api)

    /**
     * This is set in onCreate before any click can run, so the submit path can read it without an
     * uninitialized-property error.
     */
    private lateinit var noPassword: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.change_password_layout)
        // Both calls look up views, so they must follow setContentView.
        setOnClickListener()
        setNoPassParam()
    }

    private fun setNoPassParam() {
        // The account answer's flag comes as a number; a missing extra, or a null value for the
        // key, both fall back to "0". In that case the old password is required.
        noPassword = intent.extras?.get("noPass")?.toString() ?: "0"
        if (noPassword == "1") {
            val oldPasswordEdit = findViewById<EditText>(R.id.oldPasswordEdit)
            oldPasswordEdit.visibility = View.GONE
        }
    }

    private fun setOnClickListener() {
        findViewById<Button>(R.id.submitButton).setOnClickListener {
            // This is read even when the field is hidden; startSubmitButtonAction then drops it.
            val oldPassword = findViewById<EditText>(R.id.oldPasswordEdit)?.text.toString()
            val newPassword = findViewById<EditText>(R.id.newPasswordEdit)?.text.toString()
            startSubmitButtonAction(oldPassword, newPassword)
        }

        findViewById<LinearLayout>(R.id.buttonBack).setOnClickListener {
            finish()
        }
    }

    private fun startSubmitButtonAction(oldPassword: String, newPassword: String) {

        //check with out old password
        if (!checkWithOutOldPassword()) return

        val progress = SafeProgressDialog.show(this, null, getString(R.string.wait))

        //check old password
        val pass = if (noPassword != "0") null else oldPassword


        //send new password. Get ServerResponse.
        val body = ChangePasswordRequest("change_password", pass, newPassword)

        // When e is not null, the progress dialog is closed and a retry message is shown.
        interactor.changePassword(body) { serverResponse, e ->
            progress?.dismiss()
            if (e != null) {
                MessageBox.show(this@ChangePasswordActivity, R.string.error, R.string.try_again)
            } else {
                // The null check comes first so the later branches can read code and descr. Code 0
                // is success, and any other code shows the server's own description.
                when {
                    serverResponse == null -> MessageBox.show(this@ChangePasswordActivity, R.string.error, R.string.try_again)
                    serverResponse.code == 0 -> startManageAccountActivity()
                    else -> MessageBox.show(this@ChangePasswordActivity, R.string.error, serverResponse.descr)
                }
            }
        }
    }

    //go to manage account account with result - refresh
    private fun startManageAccountActivity() {
        val intent = Intent(this@ChangePasswordActivity, ManageAccountActivity::class.java)
        intent.putExtra("EXTRA_ACTIVITY_REFRESH", true)
        setResult(RESULT_OK, intent)
        finish()
    }

    //check that the new password fields are filled in and match
    private fun checkWithOutOldPassword(): Boolean {
        // This fails on an empty new or confirm field. For example, new "abc" with confirm ""
        // shows change_password_error1, and no request is sent.
        if (findViewById<EditText>(R.id.newPasswordEdit)?.text == null ||
            findViewById<EditText>(R.id.newPasswordEdit)?.text?.length == 0 ||
            findViewById<EditText>(R.id.confirmNewPasswordEdit)?.text == null ||
            findViewById<EditText>(R.id.confirmNewPasswordEdit)?.text?.length == 0) {
            MessageBox.show(this@ChangePasswordActivity, R.string.error, R.string.change_password_error1)
            return false
        }

        // The texts are compared as exact strings, so "abc" against "abC" fails and shows
        // change_password_error2.
        if (findViewById<EditText>(R.id.newPasswordEdit)?.text.toString() !=
            findViewById<EditText>(R.id.confirmNewPasswordEdit)?.text.toString()) {
            MessageBox.show(this@ChangePasswordActivity, R.string.error, R.string.change_password_error2)
            return false
        }
        return true
    }
}
