/*
 * Provides a screen for writing either a new forum topic or a reply, chosen by the "modeCreate"
 * extra that newInstance puts into the launching Intent. initControls sets the heading and wires
 * the buttons. The create button checks that the title and message fields are non-empty, then
 * shows a progress dialog and calls the matching TopicPresenter method. When the presenter's
 * callback fires, finishAction dismisses the dialog and shows an alert carrying any error message,
 * and the activity closes once that alert's callback runs.
 */
package com.syvavex.base.forum.ui

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.forum.presentation.TopicPresenter
import com.syvavex.base.ui.dialogs.DialogHelper
import com.zenberel.utils.ButtonPlus
import com.zenberel.utils.MessageBox
import com.zenberel.utils.SafeProgressDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ForumCreateActivity: BaseActivity() {

    val presenter = TopicPresenter()

    /**
     * Returns true unconditionally, and the presenter reads user and session from HTTPClient on
     * every request it builds.
     */
    override fun isAuthorizationRequires(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must supply titleET, messageET, titleTextView, backButton and createButton,
        // which are looked up by id throughout.
        setContentView(R.layout.activity_reply_create)
        initControls()
    }

    private fun proceedCreateReply() {
        // Checks run in order, so with both fields empty only the title prompt appears.
        // Whitespace-only text counts as non-empty.
        if (findViewById<EditText>(R.id.titleET).text.isEmpty()) {
            MessageBox.show("", "Please, enter the title for you reply")
        } else if (findViewById<EditText>(R.id.messageET).text.isEmpty()) {
            MessageBox.show("", "Please, enter the message for you reply")
        } else {
            // The progress dialog is shown from the main thread before the request is handed to
            // the presenter.
            CoroutineScope(Dispatchers.Main).launch {
                val progressDialog = SafeProgressDialog.show(this@ForumCreateActivity, "Loading", "Please wait")
                // A missing topic id extra becomes an empty string instead of stopping the
                // request. The throwable's message, or null when no throwable is given, goes to
                // finishAction.
                presenter.createReply(intent.getStringExtra(ID_ARG)?: "", findViewById<EditText>(R.id.titleET).text.toString(), findViewById<EditText>(R.id.messageET).text.toString()) { _, throwable ->
                    finishAction(throwable?.message, progressDialog)
                }
            }
        }
    }

    private fun proceedCreateTopic() {
        if (findViewById<EditText>(R.id.titleET).text.isEmpty()) {
            MessageBox.show("", "Please, enter the title for you topic")
        } else if (findViewById<EditText>(R.id.messageET).text.isEmpty()) {
            MessageBox.show("", "Please, enter the message for you topic")
        } else {
            CoroutineScope(Dispatchers.Main).launch {
                val progressDialog = SafeProgressDialog.show(this@ForumCreateActivity, "Loading", "Please wait")
                // No topic id is needed here, because the presenter adds the game id itself.
                presenter.createTopic(findViewById<EditText>(R.id.titleET).text.toString(), findViewById<EditText>(R.id.messageET).text.toString()) { _, throwable ->
                    finishAction(throwable?.message, progressDialog)
                }
            }
        }
    }

    /**
     * Shared by both create paths. The activity closes only from the alert's callback, so it stays
     * open until DialogHelper invokes it.
     */
    fun finishAction(message: String? = null, progressDialog: ProgressDialog) {
        progressDialog.dismiss()
        showAlertDialog(message) {
            finish()
        }
    }

    private fun showAlertDialog(message: String? = null, callback: () -> Unit) {
        DialogHelper(this).showPendingApprovalAlert(message, callback)
    }

    fun initControls() {
        // Any value other than "topic", including a missing extra, selects reply mode, and the
        // click handler repeats the same check.
        if (intent.getStringExtra(MODE_CREATE) == "topic") {
            findViewById<TextView>(R.id.titleTextView).text = getString(R.string.create_new_topic)
        } else {
            findViewById<TextView>(R.id.titleTextView).text = getString(R.string.create_new_reply)
        }

        findViewById<ButtonPlus>(R.id.backButton).setOnClickListener {
            finish()
        }

        findViewById<ButtonPlus>(R.id.createButton).setOnClickListener {
            findViewById<ButtonPlus>(R.id.createButton).isEnabled = false
            if (intent.getStringExtra(MODE_CREATE) == "topic") {
                proceedCreateTopic()
            } else {
                proceedCreateReply()
            }
            findViewById<ButtonPlus>(R.id.createButton).isEnabled = true

        }


    }

    companion object {
        private const val ID_ARG = "topic_id"
        private const val MODE_CREATE = "modeCreate"

        /**
         * Starts the activity rather than returning an instance. topicId may be left null for
         * topic mode, and a reply screen opened that way would send an empty topic id.
         */
        fun newInstance(context: Context, topicId: String? = null, modeCreate: String) {
            val intent = Intent(context, ForumCreateActivity::class.java)
            intent.putExtra(MODE_CREATE, modeCreate)
            intent.putExtra(ID_ARG, topicId)
            context.startActivity(intent)
        }
    }
}
