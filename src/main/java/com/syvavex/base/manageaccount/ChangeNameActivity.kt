/*
 * Edits the signed-in user's first and last name. onCreate fills the two fields from the starting
 * intent's extras, and sumbitButtonClick sends both values through ChangeNameInteractor while a
 * progress dialog is shown. The callback closes the dialog and then acts on the response code.
 * Code 0 returns RESULT_OK with a refresh flag to the caller and finishes, code 10 shows an
 * invalid-name message, and any other code or an error shows a retry message.
 */
package com.syvavex.base.manageaccount

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText

import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.data.model.changeName.ChangeNameRequest
import com.syvavex.base.data.network.ApiService
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.ChangeNameInteractor
import com.zenberel.utils.MessageBox
import com.zenberel.utils.SafeProgressDialog

class ChangeNameActivity : BaseActivity() {

    override fun isAuthorizationRequires(): Boolean = true

    private val api: ApiService = NetworkClient.instance.api
    private val interactor = ChangeNameInteractor(api)
    private var firstName : EditText? = null
    private var lastName : EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.change_name_layout)
        firstName = findViewById<View>(R.id.firstNameEdit) as EditText
        lastName = findViewById<View>(R.id.lastNameEdit) as EditText
        val bundle = intent.extras
        // With no extras, or no value for a key, the field receives null and starts empty.
        firstName?.setText(bundle?.getString("EXTRA_FIRSTNAME"))
        lastName?.setText(bundle?.getString("EXTRA_LASTNAME"))
    }

    fun sumbitButtonClick(v: View?) {
        // The callback closes this dialog before it handles any result, so the dialog goes away on
        // every outcome.
        var progress: ProgressDialog? = SafeProgressDialog.show(this@ChangeNameActivity, "Updating", "Please wait")
        val body = ChangeNameRequest(
                firstName?.getText().toString(),
                lastName?.getText().toString(),
                "change_name")

        interactor.changeName(body) { serverResponse, e ->
            progress?.dismiss()
            if (e == null) {
                // A null response maps to 99, which falls to the retry branch.
                when (serverResponse?.code ?: 99) {
                    0 -> {
                        // The caller gets EXTRA_ACTIVITY_REFRESH set to true together with
                        // RESULT_OK.
                        val intent = Intent(this@ChangeNameActivity, ManageAccountActivity::class.java)
                        intent.putExtra("EXTRA_ACTIVITY_REFRESH", true)
                        setResult(RESULT_OK, intent)
                        finish()
                    }
                    10 -> MessageBox.show(this, R.string.error, R.string.change_name_error_invalid)
                    else -> MessageBox.show(this, R.string.error, R.string.try_again)
                }
            } else {
                MessageBox.show(this, R.string.error, R.string.try_again)
            }
        }
    }
}
