/*
 * Runs a contact form screen. On the first resume it shows a progress dialog and loads a key and a
 * category map, then starts an account lookup that can fill in the name and email fields. The
 * topic picker lists the map's values. The submit step checks the fields, then sends the map key
 * at the chosen index, together with the stored key and an optional log file. The fields
 * categories, key, selectedCategoryIndex and dialog carry state between these steps, so categories
 * must be loaded before a topic can be picked and sent.
 */
package com.syvavex.base.support

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvavex.base.BaseActivity
import com.syvavex.base.BaseApplication
import com.syvavex.base.Game
import com.syvavex.base.GameConfig
import com.syvavex.base.R
import com.syvavex.base.data.model.contactUs.ContactUsRequest
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.AccountInteractor
import com.syvavex.base.data.network.interactors.ContactUsInteractor
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.ui.dialogs.DialogHelper
import com.zenberel.utils.AdvancedLogger
import com.zenberel.utils.InternetConnection
import com.zenberel.utils.Log
import com.zenberel.utils.MessageBox
import java.io.File
import java.util.regex.Pattern

class ContactUsActivity : BaseActivity() {

    /**
     * The two !! operators throw during construction if NetworkClient has no instance or no api,
     * so the activity cannot be created without them.
     */
    private val api = NetworkClient.getInstance()!!.api!!
    private val accountInteractor = AccountInteractor(api)
    private val contactUsInteractor = ContactUsInteractor(api)
    /**
     * This is set to true only inside getAccount. An error, a nonzero code, or an exception thrown
     * before that assignment leaves it false, so onResume runs the load again on the next resume.
     */
    private var initialized = false
    /**
     * This is true only when HTTPClient had a non-empty user during onCreate.
     * isAuthorizationRequires returns it.
     */
    private var isAuthorised = false
    /**
     * The value -1 means no topic has been chosen, and submit refuses to send while it stays -1.
     * The same index reads the map's values in the picker and its keys in launchSubmitTask.
     */
    private var selectedCategoryIndex = -1
    private var dialog: DialogHelper? = null
    /**
     * The values are the titles shown in the picker, and the keys are what is sent as the
     * category. The map stays null until a response with code 0 arrives.
     */
    private var categories: Map<String?, String?>? = null
    private var key: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_us)
        val tvTitle = findViewById<TextView>(R.id.headerTitle)
        tvTitle.text = getString(R.string.contact_us)
        val tvLastUpdate = findViewById<TextView>(R.id.tvVersionName)
        tvLastUpdate?.text = "v." + BaseApplication.getInstance().versionName
        val httpClient = HTTPClient.getInstance()
        val httpClientUser = httpClient.user
        // When a user is known, the login field shows that user and cannot be edited. Otherwise
        // the field and its label are hidden.
        if (!TextUtils.isEmpty(httpClientUser)) {
            findViewById<EditText?>(R.id.loginEdit)?.setText(httpClientUser)
            findViewById<EditText?>(R.id.loginEdit)?.isFocusable = false
            findViewById<EditText?>(R.id.loginEdit)?.isFocusableInTouchMode = false
            findViewById<EditText?>(R.id.loginEdit)?.isClickable = false
            findViewById<EditText?>(R.id.loginEdit)?.isEnabled = false
            isAuthorised = true
        } else {
            findViewById<EditText>(R.id.loginEdit).visibility = View.GONE
            findViewById<TextView?>(R.id.screenNameSignature)?.visibility = View.GONE
        }
        setOnClickListener()
    }

    private fun setOnClickListener() {
        findViewById<LinearLayout>(R.id.buttonBack).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.topicEdit)?.setOnClickListener {
            showTopicsPicker()
        }
        findViewById<Button>(R.id.submitButton)?.setOnClickListener {
            submit()
        }

    }

    override fun onResume() {
        super.onResume()
        // Loading happens here rather than in onCreate, so a load that failed is retried each time
        // the activity resumes until one succeeds.
        if (!initialized) launchInitializationTask()
        GameConfig.getCurrentConfig().apply {
            if (needsUpdate()) update()
        }
    }

    override fun isAuthorizationRequires(): Boolean = isAuthorised

    private fun showTopicsPicker() {
        val inflater: LayoutInflater = LayoutInflater.from(this)
        val view: View = inflater.inflate(R.layout.contact_us_dialog_layout, null)
        val dialog = AlertDialog.Builder(this).create()
        // This is null before categories load, and the adapter then receives null.
        val topicsList = categories?.values?.toList()
        view.findViewById<RecyclerView>(R.id.recycler).apply {
            layoutManager = LinearLayoutManager(this@ContactUsActivity, RecyclerView.VERTICAL, false)
            // The index is stored even when it falls outside the list. In that case the button
            // text is cleared instead of being set to a title.
            adapter = ContactUsAdapter(topicsList) { index ->
                selectedCategoryIndex = index
                if (index < (topicsList?.size ?: 0)) {
                    this@ContactUsActivity.findViewById<Button>(R.id.topicEdit)?.text = topicsList?.get(index)
                } else this@ContactUsActivity.findViewById<Button>(R.id.topicEdit)?.text = ""
                // hide() only affects this dialog. Each time the picker opens, it builds a new
                // AlertDialog.
                dialog.hide()
            }
        }
        dialog.apply {
            setView(view)
            // Clearing the window background leaves only the inflated layout visible.
            window?.decorView?.background = ColorDrawable(Color.TRANSPARENT)
            show()
        }

    }

    /**
     * The checks run in a fixed order and stop at the first failure, so only one message appears
     * at a time. The issue field is not checked and may be sent empty.
     */
    private fun submit() {
        if (TextUtils.isEmpty(findViewById<EditText>(R.id.nameEdit)?.text)) {
            MessageBox.show(this, R.string.error, R.string.contact_us_please_fill_in_your_name)
            return
        }
        if (TextUtils.isEmpty(findViewById<EditText>(R.id.emailEdit)?.text)) {
            MessageBox.show(this, R.string.error, R.string.contact_us_please_fill_in_your_e_mail)
            return
        }
        val pattern = Pattern.compile(".+\\@.+\\..+")
        if (!pattern.matcher(findViewById<EditText>(R.id.emailEdit)?.text).find()) {
            MessageBox.show(this, R.string.error, R.string.contact_us_invalid_e_mail)
            return
        }
        if (selectedCategoryIndex == -1) {
            MessageBox.show(this, R.string.error, R.string.contact_us_please_select_a_topic)
            return
        }
        if (TextUtils.isEmpty(findViewById<EditText>(R.id.commentEdit)?.text)) {
            MessageBox.show(this, R.string.error, R.string.contact_us_please_fill_in_your_comment)
            return
        }
        // The list order is issue, name, email, comment, and launchSubmitTask reads it by
        // position.
        launchSubmitTask(
            listOf(
                findViewById<EditText?>(R.id.issueEdit)?.text.toString(),
                findViewById<EditText?>(R.id.nameEdit)?.text.toString(),
                findViewById<EditText?>(R.id.emailEdit)?.text.toString(),
                findViewById<EditText?>(R.id.commentEdit)?.text.toString()
            )
        )
    }

    private fun launchInitializationTask() {
        // Both start null and are passed to getAccount as the values it returns when its callback
        // has not yet run.
        var email: String? = null
        var name: String? = null

        dialog = DialogHelper(this)
        dialog?.showProgressDialog()

        contactUsInteractor.getContactUs { response, error ->
            if (error != null) {
                dialog?.hideDialog()
                // The closing alert appears only when notifyUserIfNoConnection returns false.
                // Pressing OK on it finishes the activity.
                if (!InternetConnection.getInstant().notifyUserIfNoConnection(this@ContactUsActivity)) {
                    val alertDialogBuilder = android.app.AlertDialog.Builder(this@ContactUsActivity)
                    alertDialogBuilder.setTitle(R.string.error)
                    alertDialogBuilder.setMessage(R.string.contact_us_error)
                    alertDialogBuilder.setPositiveButton(R.string.ok) { _: DialogInterface, _: Int -> finish() }
                    alertDialogBuilder.create().show()
                }
            } else {
                // A null response with no error skips storing key and categories but still goes on
                // to the account step.
                if (response != null) {
                    // A nonzero response code is shown to the user; key and categories keep their
                    // earlier values.
                    if (response.code != 0) {
                        dialog?.hideDialog()
                        MessageBox.show(this@ContactUsActivity, R.string.error, R.string.contact_us_error)
                        return@getContactUs
                    }
                    key = response.key
                    categories = response.categories
                }
                // The account lookup answers later and fills the name and email fields itself.
                val account = getAccount(email, name)
                email = account.first
                name = account.second

                dialog?.hideDialog()

                // The fields are written only when the returned values are non-empty, so text the
                // user has already typed stays unless there is a value to replace it.
                if (!TextUtils.isEmpty(email)) findViewById<EditText?>(R.id.emailEdit)?.setText(email)
                if (!TextUtils.isEmpty(name)) findViewById<EditText?>(R.id.nameEdit)?.setText(name)
            }
        }
    }

    /**
     * Returns the pair it was given unless the account callback reassigns the locals first. The
     * lookup starts only when HTTPClient has a non-empty session. initialized becomes true whether
     * or not a session exists, but not when an exception is thrown before that point.
     */
    internal fun getAccount(
        email: String?,
        name: String?
    ): Pair<String?, String?> {
        // Shadows the parameters so the callback below can reassign them; the callback runs after
        // this method returns, so it fills the fields itself.
        var email: String? = email
        var name: String? = name
        try {
            val client = HTTPClient.getInstance()
            if (!client.session.isNullOrEmpty()) {
                accountInteractor.getAccount { info, error ->
                    if (error != null) {
                        if (Log.LOG_ENABLED) Log.w("Cannot load account information")
                        return@getAccount
                    }
                    email = info?.email
                    // For example, firstName "Ann" and a null lastName give "Ann". Both null give
                    // "", which the isEmpty check below then skips.
                    name = listOfNotNull(info?.realName?.firstName, info?.realName?.lastName).joinToString(" ")
                    if (!TextUtils.isEmpty(email)) findViewById<EditText?>(R.id.emailEdit)?.setText(email)
                    if (!TextUtils.isEmpty(name)) findViewById<EditText?>(R.id.nameEdit)?.setText(name)
                }
            }

            initialized = true
        } catch (e: Exception) {
            // The exception is swallowed, and the pair is still returned with whatever values it
            // holds.
            if (Log.LOG_ENABLED) e.printStackTrace()
        }

        return Pair(email, name)
    }

    /**
     * Returns the full combined log when a current player exists and the config allows sending
     * logs. Otherwise it returns the limited log only when gameId is 9, and null in all other
     * cases.
     */
    private fun getLog(): File? {
        val player = connectManager.tcpClient?.dataProvider?.currentPlayer
        if (player != null && GameConfig.getCurrentConfig().shouldSendLogs()) {
            return AdvancedLogger.getCombinedLog(this)
        } else {
            if (Game.getInstance().gameId == 9) {
                return AdvancedLogger.getCombinedLogWithLimits(this)
            }
        }
        return null
    }

    private fun launchSubmitTask(data: List<String>) {
        dialog?.showProgressDialog()

        val client = HTTPClient.getInstance()
        // A map's keys and values iterate in the same order, so this is the key that belongs to
        // the title shown at selectedCategoryIndex.
        val category = categories?.keys?.toList()?.get(selectedCategoryIndex)
        // The arguments are user, session, issue, name, email, category, comment, key and log
        // file. getLog is called only here, at submit time.
        val contactUsRequest = ContactUsRequest(
            client.user, client.session, data[0], data[1],
            data[2], category, data[3], key, getLog()
        )

        contactUsInteractor.postSubmitContactUs(contactUsRequest) { response, error ->
            if (error != null) {
                // The activity stays open after an error, so the user can submit again.
                dialog?.showErrorDialog(error.message)
                Log.e("Cannot submit error report", error)
                error.printStackTrace()
            } else {
                var mes: String? = null
                // A null response fails this check, as does any nonzero code. Both cases show the
                // generic contact_us_error text below.
                if (response?.code == 0) {
                    dialog?.hideDialog()
                    dialog?.showAlertDialog(
                        getString(R.string.contact_us_title),
                        getString(R.string.contact_us_submitted)
                    ) {
                        // The activity closes only after the user dismisses the confirmation.
                        finish()
                    }
                } else {
                    if (TextUtils.isEmpty(mes)) {
                        mes = getString(R.string.contact_us_error)
                    }
                    dialog?.showErrorDialog("Error: $mes")
                }
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes any dialog still held in the dialog field when the activity is destroyed.
        dialog?.hideDialog()
    }
}
