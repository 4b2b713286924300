/*
 * Drives the login, registration and reset-password screens and the change-login presenter through
 * Robolectric, against a server that the StandIn class rule starts once for the whole class. It
 * then checks the dialogs, error markers, saved preferences and server accounts that result. Each
 * screen test builds its activity with Robolectric.buildActivity(...).setup(), fills fields
 * through the View.type extension and clicks the real buttons, so the app's own request code runs.
 * Checks that depend on the server's answer go through waitFor, which hands its condition to
 * Live.await with a limit of 10.
 */
package com.syvavex.base.authorization

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.syvavex.base.R
import com.syvavex.base.authorization.activities.LoginActivity
import com.syvavex.base.authorization.activities.RegistrationActivity
import com.syvavex.base.authorization.activities.ResetPasswordActivity
import com.syvavex.base.authorization.presenters.ChangeLoginNamePresenter
import com.syvavex.base.authorization.presenters.ChangeLoginNameViewIface
import com.syvavex.base.data.preferences.LoginPreference
import com.syvavex.base.data.preferences.UserPreference
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.mainhall.MainHallActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import com.gccolony.backgammon.AppTestRunner
import com.gccolony.backgammon.Live
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.junit.ClassRule
import com.gccolony.backgammon.StandIn

/** Login, registration, change-login and reset-password rules against the stand-in server. */
@RunWith(AppTestRunner::class)
class LoginRulesTest {
    companion object {
        @get:ClassRule @JvmStatic val standIn = StandIn()
        /**
         * The server's account and session store; tests read accounts from it inside
         * synchronized(data).
         */
        private val data get() = standIn.data
    }

    /** The app's singletons outlive a test: a session left by an earlier test would skip the login form. */
    private fun waitFor(what: () -> Boolean) = Live.await("the screen's answer", 10, what)

    /**
     * True only when the latest AlertDialog's message equals text exactly. With no dialog yet, the
     * ?. chain yields null, which never equals a String, so the result is false rather than an
     * exception.
     */
    private fun dialogSays(text: String) = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message.toString() } == text

    /**
     * Finds the EditText under the receiver view and replaces its text; it fails with an exception
     * if no view has that id.
     */
    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * Creates, starts and resumes a fresh LoginActivity, fills both fields, sets the remember box
     * and clicks login. It returns the activity so callers can watch its views or started intents,
     * awaiting anything that depends on the server's answer.
     */
    private fun login(name: String, password: String, remember: Boolean = true) =
        Robolectric.buildActivity(LoginActivity::class.java).setup().get().apply {
            window.decorView.type(R.id.loginEdit, name)
            window.decorView.type(R.id.passwdEdit, password)
            findViewById<CheckBox>(R.id.rememberCheckbox).isChecked = remember
            findViewById<Button>(R.id.loginButton).performClick()
        }

    /**
     * All three refusals are asserted right after the click with no waiting, so each dialog must
     * come from local checks on the empty fields, not from a server reply.
     */
    @Test fun emptyFieldsAreRefusedBeforeAnyRequest() {
        val l = login("alice", "")
        assertTrue(dialogSays(l.getString(R.string.login_empty_password)))

        val r = Robolectric.buildActivity(RegistrationActivity::class.java).setup().get()
        r.findViewById<Button>(R.id.signupButton).performClick()
        assertTrue(dialogSays(r.getString(R.string.signup_fill_all)))

        val p = Robolectric.buildActivity(ResetPasswordActivity::class.java).setup().get()
        p.findViewById<Button>(R.id.sendRequest).performClick()
        assertTrue(dialogSays(p.getString(R.string.recover_password_fill_all_fields_email)))
    }

    /**
     * A wrong password makes the screen show both error markers; the test waits on the name marker
     * and then expects the password marker to be visible already.
     */
    @Test fun wrongPasswordMarksBothFields() {
        val a = login("alice", "wrong")
        waitFor { a.findViewById<View>(R.id.loginWrong).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.passwordWrong).visibility)
    }

    @Test fun passwordLoginOpensTheHallAndKeepsTheNameForRememberAndFingerprint() {
        val a = login("alice", "alice123")
        // peekNextStartedActivity leaves the intent queued, so nextStartedActivity on the next
        // line still returns it.
        waitFor { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(MainHallActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertEquals("alice", HTTPClient.instance.user)
        assertEquals("alice", UserPreference.instance.userName)
        assertEquals("alice", LoginPreference.instance.loginName)
        // With remember on, the name lands in HTTPClient, UserPreference and LoginPreference, and
        // encodeTouchID is filled.
        assertTrue(LoginPreference.instance.encodeTouchID!!.isNotEmpty())

        // A second login in the same process with remember off still records bob as the login name
        // but leaves UserPreference.userName empty, clearing alice from the first login.
        login("bob", "bob123", remember = false)
        waitFor { LoginPreference.instance.loginName == "bob" }
        assertEquals("", UserPreference.instance.userName)
    }

    /**
     * Typing a taken name is enough to start the availability check; no button is clicked. The
     * expected note is the unavailable template formatted with the name, and the password field
     * stays disabled while the name is taken.
     */
    @Test fun takenNameIsMarkedAndLocksThePasswords() {
        val r = Robolectric.buildActivity(RegistrationActivity::class.java).setup().get()
        r.window.decorView.type(R.id.username, "alice")
        val note = r.findViewById<TextView>(R.id.checkLoginNote)
        waitFor { note.text.toString() == String.format(r.getString(R.string.signup_note1_unavailable), "alice") }
        assertFalse(r.findViewById<EditText>(R.id.passwd).isEnabled)
    }

    /**
     * The dialog proves the client saw success, and the lookup in data proves the server stored
     * the typed email on the new account.
     */
    @Test fun emailRegistrationCreatesTheAccount() {
        val r = Robolectric.buildActivity(RegistrationActivity::class.java).setup().get()
        with(r.window.decorView) {
            type(R.id.username, "newbie")
            type(R.id.passwd, "pass1234")
            type(R.id.confirm_passwd, "pass1234")
            type(R.id.emailBlock, "newbie@mail.example")
        }
        r.findViewById<Button>(R.id.signupButton).performClick()
        waitFor { dialogSays(r.getString(R.string.signup_success_message_email)) }
        synchronized(data) { assertEquals("newbie@mail.example", data.account("newbie").email) }
    }

    @Test fun changeLoginShowsInUseAndSavesAFreeName() {
        val events = ArrayList<String>()
        // The anonymous view records only the callbacks under test as strings in events, in call
        // order, and ignores the waiting-dialog and progress callbacks.
        val view = object : ChangeLoginNameViewIface {
            override fun showWaitingDialog() {}
            override fun dismissWaitingDialog() {}
            override fun saveLogin(userName: String) { events += "saved $userName" }
            override fun showProgressBar() {}
            override fun launchLoginTask() { events += "login" }
            override fun showMessageBox(code: Int) { events += "code $code" }
            override fun setActivityResult() { events += "result" }
        }
        // A session is planted on the server and mirrored in HTTPClient, so the presenter's
        // request runs as frank without going through the login screen.
        data.sessions["s-frank"] = "frank"
        HTTPClient.instance.user = "frank"
        HTTPClient.instance.session = "s-frank"
        val presenter = ChangeLoginNamePresenter(view)
        // Asking for bob, a name already in use, brings only showMessageBox with code 7 and no
        // save.
        presenter.submitButtonClick(0, "bob", null, "frank")
        waitFor { events.isNotEmpty() }
        assertEquals(listOf("code 7"), events)

        // A free name brings saveLogin and then setActivityResult, and HTTPClient.user switches to
        // it. events still holds the earlier code 7 entry, hence the wait for size 3.
        presenter.submitButtonClick(0, "frankie", null, "frank")
        waitFor { events.size == 3 }
        assertEquals(listOf("code 7", "saved frankie", "result"), events)
        assertEquals("frankie", HTTPClient.instance.user)
    }

    /**
     * An existing user paired with an email that is not theirs is refused with the
     * wrong-user-or-email message.
     */
    @Test fun resetPasswordReportsAMismatch() {
        val p = Robolectric.buildActivity(ResetPasswordActivity::class.java).setup().get()
        p.window.decorView.type(R.id.usernameEditText, "alice")
        p.window.decorView.type(R.id.emailEdit, "bob@mail.example")
        p.findViewById<Button>(R.id.sendRequest).performClick()
        waitFor { dialogSays(p.getString(R.string.recover_wrong_user_or_email)) }
    }
}
