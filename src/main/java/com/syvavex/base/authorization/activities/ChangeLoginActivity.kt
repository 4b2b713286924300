/*
 * Lets the user choose a login name and avatar, starting from intent extras that carry
 * social-network credentials, an avatar URL and an optional initial login. While the user types,
 * the text watcher posts a runnable that launches a name check through the presenter; tags on the
 * replies make sure only the newest check updates the note under the field. The submit button
 * hands the typed name, the avatar id, the avatar bitmap and the initial login to the presenter.
 * The presenter then drives the screen through the view interface methods, such as the waiting
 * dialog, message boxes, saveLogin, launchLoginTask and setActivityResult. All coroutines run in
 * one main-thread scope, which is cancelled in onDestroy.
 */
package com.syvavex.base.authorization.activities

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.authorization.LoginTask
import com.syvavex.base.authorization.presenters.ChangeLoginNamePresenter
import com.syvavex.base.authorization.presenters.ChangeLoginNameViewIface
import com.syvavex.base.data.preferences.UserPreference
import com.syvavex.base.manageaccount.ChangeIconActivity
import com.syvavex.base.manageaccount.ManageAccountActivity
import com.squareup.picasso.Picasso
import com.zenberel.utils.InternetConnection
import com.zenberel.utils.MessageBox
import com.zenberel.utils.SafeProgressDialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChangeLoginActivity : BaseActivity(), ChangeLoginNameViewIface {

    companion object {
        /**
         * Request code for ChangeIconActivity; onActivityResult only reads a result whose code
         * matches this one.
         */
        const val REQUEST_CODE_CHANGE_ICON = 0

        /**
         * Keys for the extras that getDataFromBundle reads and that the icon screen sends back.
         */
        const val INTENT_PARAM_CLIENT_ID = "id"
        const val INTENT_PARAM_HOST = "host"
        const val INTENT_PARAM_PORT = "port"
        const val INTENT_PARAM_SOCIAL_ID = "soc_id"
        const val INTENT_PARAM_TOKEN = "token"
        const val INTENT_PARAM_TOKEN_SECRET = "secret"
        const val INTENT_PARAM_AVATAR_URL = "photo_url"
        const val INTENT_PARAM_AVATAR = "avatar"
        const val INTENT_PARAM_FIRST_SELECT_ICON = "first_select_icon"
        const val INTENT_PARAM_EXTRA_LOGIN = "EXTRA_LOGIN"
        const val INTENT_PARAM_CURRENT_ICON = "currentIcon"
    }


    private val handler = Handler()

    private var clientID = 0
    private var host: String? = null
    private var port = 0
    private var socNetworkId = 0
    private var token: String? = null
    private var tokenSecret: String? = null
    /**
     * Sent with every submit; it is reset to 0 when there is no avatar URL and replaced by the id
     * returned from the icon screen.
     */
    var standardAvatarId = 0

    /**
     * Its presence switches the screen between two modes: the note text, whether the avatar is
     * fetched, the prefilled field and whether back is allowed.
     */
    var extraInitialLogin: String? = null
    var socAvatarImgUrl: String? = null
    var socAvatarImg: Bitmap? = null
    /**
     * Set only by showWaitingDialog, so calling dismissWaitingDialog first throws because the
     * lateinit property is still uninitialized.
     */
    private lateinit var dialog: ProgressDialog
    private var progressBar: ProgressBar? = null

    private var changeIconBlock: LinearLayout? = null

    /**
     * The tag passed on is the hash code of the check's own job; checkNameTask drops any answer
     * whose returned tag differs from this one.
     */
    private val runnable = Runnable {
        activeCheckNameTask = coroutineScope.launch {
            checkNameTask(activeCheckNameTask.hashCode())
        }
    }
    /**
     * Handle of the newest name-check coroutine; its hash code is both the request tag and the
     * value each reply is compared against.
     */
    var activeCheckNameTask: Job? = null

    /**
     * With a SupervisorJob, a failing child such as the avatar load does not cancel its siblings
     * or the scope.
     */
    private val job = SupervisorJob()
    /**
     * Main dispatcher, so launched blocks may touch views directly; blocking work is moved off it
     * with withContext.
     */
    var coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Main + job)

    val presenter = ChangeLoginNamePresenter(this)

    override fun isAuthorizationRequires(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.change_login_layout)

        // Must run before the two setup calls below, because they read the extras it stores.
        getDataFromBundle()
        progressBar = findViewById(R.id.newProgress)
        setTextLoginNote()
        setIconBlock()

        if (extraInitialLogin == null) {
            coroutineScope.launch(CoroutineExceptionHandler { _, _ -> }) {
                // Picasso's get() blocks until the image arrives, so it runs on
                // Dispatchers.Default. The empty exception handler swallows a failed load, which
                // leaves socAvatarImg null and the image view unchanged.
                socAvatarImg = withContext(Dispatchers.Default) {
                    Picasso.get().load(socAvatarImgUrl).get()
                }
                findViewById<ImageView>(R.id.avatarImage).setImageBitmap(socAvatarImg)
            }
        } else {
            // This prefill happens before the text watcher is registered at the end of onCreate,
            // so it does not start a name check.
            findViewById<EditText>(R.id.userName).setText(extraInitialLogin)
        }

        setTextChangedListener()
        setOnClickListener()
    }

    private fun setTextLoginNote() {
        if (extraInitialLogin != null) {
            val note = resources.getString(R.string.signup_note2)
            changeCheckLoginNoteText(note, Color.BLACK)

        } else {
            val note = resources.getString(R.string.signup_note1)
            changeCheckLoginNoteText(note, Color.BLACK)
        }
    }

    private fun setIconBlock() {
        changeIconBlock = findViewById(R.id.changeIconBlock)
        // The change-icon block is shown only when an avatar URL was passed in. Without one, the
        // avatar id falls back to 0.
        if (socAvatarImgUrl != null) {
            changeIconBlock?.visibility = View.VISIBLE
        } else {
            changeIconBlock?.visibility = View.GONE
            standardAvatarId = 0
        }
    }

    private fun getDataFromBundle() {
        // With no extras, every field keeps its default of 0 or null.
        val bundle = intent ?: return

        val extra = bundle.extras
        if (extra != null) {
            clientID = extra.getInt(INTENT_PARAM_CLIENT_ID)
            host = extra.getString(INTENT_PARAM_HOST)
            port = extra.getInt(INTENT_PARAM_PORT)
            socNetworkId = extra.getInt(INTENT_PARAM_SOCIAL_ID)
            token = extra.getString(INTENT_PARAM_TOKEN)
            tokenSecret = extra.getString(INTENT_PARAM_TOKEN_SECRET)
            socAvatarImgUrl = extra.getString(INTENT_PARAM_AVATAR_URL)
            extraInitialLogin = extra.getString(INTENT_PARAM_EXTRA_LOGIN)
        }
    }

    private fun setOnClickListener() {
        findViewById<Button>(R.id.changeLoginSubmitButton).setOnClickListener {
            coroutineScope.launch {
                val login = findViewById<EditText>(R.id.userName)
                // The presenter receives the bitmap fetched from the URL, not an icon picked
                // later; a picked icon only reaches it through standardAvatarId.
                presenter.submitButtonClick(standardAvatarId, login?.text.toString(), socAvatarImg, extraInitialLogin)
            }
        }

        findViewById<Button>(R.id.changeIconButton).setOnClickListener {
            changeFaceIconButtonClick()
        }
    }

    private fun changeCheckLoginNoteText(message: String, color: Int) {
        findViewById<TextView>(R.id.checkLoginNote).apply {
            setText(message)
        }
        findViewById<TextView>(R.id.checkLoginNote).setTextColor(color)
    }

    private fun setTextChangedListener() {
        findViewById<EditText>(R.id.userName)?.addTextChangedListener(object : TextWatcher {

            // Last text seen. It prevents a new check when the content did not actually change,
            // for example when the same text is set again.
            private var prevName = ""

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable) {
                // Clearing the field drops any check that is still pending, instead of sending an
                // empty name, and shows the default note in dark gray.
                if (editable.isEmpty()) {
                    handler.removeCallbacks(runnable)
                    val note = resources.getString(R.string.signup_note1)
                    changeCheckLoginNoteText(note, Color.DKGRAY)
                } else if (editable.isNotEmpty() && editable.toString() != prevName) {
                    // Removing the pending runnable before posting collapses several edits made in
                    // the same main-loop pass into a single check. A check that has already
                    // launched is not cancelled; its reply is ignored by the tag comparison.
                    handler.removeCallbacks(runnable)
                    handler.post(runnable)
                }
                prevName = editable.toString()
            }
        })
    }

    override fun showWaitingDialog() {
        dialog = SafeProgressDialog.show(this, null, getString(R.string.wait))
    }

    override fun dismissWaitingDialog() {
        dialog.dismiss()
    }

    private fun checkNameTask(hashCode: Int) {
        // Clears the note while the request is in flight. The reply callback later re-reads the
        // field, so the formatted name is the text at reply time.
        changeCheckLoginNoteText("", Color.BLACK)
        val login = findViewById<EditText>(R.id.userName).text.toString()
        presenter.requestActionCheckName(login, hashCode) { answer, currentHash ->
            // Only handle the response that belongs to the latest request
            if (currentHash == activeCheckNameTask.hashCode()) {
                // A null answer means the name is unavailable. It does not cancel the job.
                if (answer == null) {
                    val text = getString(R.string.signup_note1_unavailable)
                    val finalMessage = String.format(text, findViewById<EditText>(R.id.userName)?.text.toString())
                    changeCheckLoginNoteText(finalMessage, Color.RED)
                } else {
                    val code = answer.code
                    // A missing code counts as 99, so only an explicit 0 counts as available. For
                    // example, code null → 99 ≠ 0 → failure branch.
                    if (code ?: 99 == 0) {
                        val text = getString(R.string.signup_note1_available)
                        val finalMessage = String.format(text, findViewById<EditText>(R.id.userName)?.text.toString())
                        changeCheckLoginNoteText(finalMessage, Color.argb(255, 0, 128, 0))
                    } else {
                        // A failure whose description contains "Name" gets the formatted
                        // unavailable message; any other failure shows the raw description, or an
                        // empty note when there is none.
                        if ((answer.descr ?: "").contains("Name")) {
                            val text = getString(R.string.signup_note1_unavailable)
                            val finalMessage = String.format(text, findViewById<EditText>(R.id.userName)?.text.toString())
                            changeCheckLoginNoteText(finalMessage, Color.RED)
                        } else {
                            changeCheckLoginNoteText(answer.descr?: "", Color.RED)
                        }
                    }
                    // The name-check job is cancelled once a non-null answer is handled; other
                    // coroutines in this scope, such as a submit or the avatar load, keep running.
                    activeCheckNameTask?.cancel()
                }
            }
        }
    }

    override fun saveLogin(userName: String) {
        UserPreference.getInstance().userName = userName
    }

    private fun changeFaceIconButtonClick() {
        val intent = Intent(this, ChangeIconActivity::class.java)
        intent.putExtra(INTENT_PARAM_FIRST_SELECT_ICON, true)
        // Answered in onActivityResult under REQUEST_CODE_CHANGE_ICON.
        startActivityForResult(intent, REQUEST_CODE_CHANGE_ICON)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CODE_CHANGE_ICON && resultCode == Activity.RESULT_OK) {
            // The avatar comes back as encoded bytes and is decoded with BitmapFactory. Missing
            // bytes, or bytes that fail to decode, leave the current image in place.
            val byteArray = data?.getByteArrayExtra(INTENT_PARAM_AVATAR)
            var image: Bitmap? = null
            if (byteArray != null) {
                image = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
            }

            // The icon id is taken from the result even when no image bytes came with it; a
            // missing extra gives 0.
            standardAvatarId = data?.getIntExtra(INTENT_PARAM_CURRENT_ICON, 0) ?: 0
            if (image != null) {
                findViewById<ImageView>(R.id.avatarImage).setImageBitmap(image)
            }
        }
    }

    override fun showProgressBar() {
        progressBar?.visibility = View.VISIBLE
    }

    override fun launchLoginTask() {
        // Returns early when the connection check returns true, so LoginTask is not started and
        // the progress bar stays as the presenter set it.
        if (InternetConnection.getInstant().notifyUserIfNoConnection(this)) {
            return
        }
        // Logs in with the social network id, token and secret read from the extras.
        LoginTask(this, socNetworkId, token, tokenSecret, null,
            object : LoginTask.OnLoginListener {

                override fun onLoginStarted() {
                }

                override fun onLoginFailed() {
                    // Failure and cancellation only hide the progress bar, so the user stays on
                    // this screen.
                    progressBar?.visibility = View.INVISIBLE
                }

                override fun onLoginCancelled() {
                    progressBar?.visibility = View.INVISIBLE
                }

                override fun onLoginComplete(needStartMainHall: Boolean?) {
                    progressBar?.visibility = View.INVISIBLE
                    // On success, opens the main hall and closes this screen.
                    navigator.startMainHallActivity(true)
                    finish()
                }
            }).launch()
    }

    override fun showMessageBox(code: Int) {
        // Each of codes 4 to 7 picks its own error string; every other code falls back to the
        // generic try-again message.
        if (code == 4) {
            MessageBox.show(this, R.string.error, R.string.change_login_error_once_per_7)
        } else if (code == 5) {
            MessageBox.show(this, R.string.error, R.string.change_login_error_restrictions)
        } else if (code == 6) {
            MessageBox.show(this, R.string.error, R.string.change_login_error_not_available)
        } else if (code == 7) {
            MessageBox.show(this, R.string.error, R.string.change_login_error_is_already_in_use)
        } else {
            MessageBox.show(this, R.string.error, R.string.try_again)
        }
    }

    override fun onBackPressed() {
        // Back works only when an initial login was passed and it does not start with "*".
        // Otherwise the press is ignored and the screen stays open.
        if (extraInitialLogin != null) {
            if (!extraInitialLogin!!.startsWith("*")) {
                super.onBackPressed()
            }
        }
    }

    override fun setActivityResult() {
        val intent = Intent(this, ManageAccountActivity::class.java)
        // The result intent carries a refresh flag and is returned as RESULT_OK just before the
        // activity finishes.
        intent.putExtra("EXTRA_ACTIVITY_REFRESH", true)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels every coroutine in the scope, including any name check still waiting for its
        // reply.
        coroutineScope.cancel()
    }
}
