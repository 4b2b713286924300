/*
 * Exercises each way into the program from LoginActivity against one StandInServer shared by the
 * class. Each test checks which screens open, what HTTPClient records as the user, and what the
 * server data holds afterwards. Robolectric neither starts requested activities nor delivers
 * results, so the tests take each started intent, build its screen and hand results back by hand.
 * Waits go through Live.await, dialogs are read through ShadowAlertDialog, and the server data is
 * read or changed only inside synchronized(data). The top-level helpers at the end (typing,
 * clicking, pressing dialog buttons, stopping picker wheels) are shared with other tests in the
 * package.
 */
package com.syvavex.base.authorization

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.gccolony.backgammon.AppTestRunner
import com.gccolony.backgammon.Live
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.google.firebase.auth.FirebaseAuth
import com.syvavex.base.Game
import com.syvavex.base.R
import com.syvavex.base.SocialAuthActivity
import com.syvavex.base.authorization.activities.ChangeLoginActivity
import com.syvavex.base.authorization.activities.ConfirmSignupActivity
import com.syvavex.base.authorization.activities.DisturbActivity
import com.syvavex.base.authorization.activities.FullSignupActivity
import com.syvavex.base.authorization.activities.LoginActivity
import com.syvavex.base.authorization.activities.PromotionActivity
import com.syvavex.base.authorization.activities.RegistrationActivity
import com.syvavex.base.authorization.activities.ResetPasswordActivity
import com.syvavex.base.data.preferences.LoginPreference
import com.syvavex.base.data.preferences.SettingPreferences
import com.syvavex.base.data.preferences.UserPreference
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.mainhall.MainHallActivity
import com.syvavex.base.manageaccount.ChangeIconActivity
import com.zenberel.utils.CenteredListView
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.junit.ClassRule
import com.gccolony.backgammon.StandIn

/** The ways in from the launcher (guest, Twitter, Google, Facebook, fingerprint), what a login answer opens, sign-up by phone, confirmation, full sign-up, change login and reset by phone. */
@RunWith(AppTestRunner::class)
class LoginJobsTest {
    companion object {
        @get:ClassRule @JvmStatic val standIn = StandIn()
        /**
         * A getter, so it reads the rule's data each time.
         */
        private val data get() = standIn.data
    }

    /**
     * Clears what an earlier test's login left in the singletons and preferences, so each test
     * starts as a first launch: no user, no guest games, no fingerprint.
     */
    @Before fun freshStart() {
        HTTPClient.instance.user = null
        UserPreference.instance.successfulAuth = false
        UserPreference.instance.setGuestGameCount(0)
        SettingPreferences.instance.useFingerprint = false
    }

    /**
     * Submits the launcher's form and returns the launcher; the caller waits for what it opens.
     */
    private fun passwordLogin(name: String, password: String) = launcher().apply {
        findViewById<EditText>(R.id.loginEdit).setText(name)
        findViewById<EditText>(R.id.passwdEdit).setText(password)
        findViewById<Button>(R.id.loginButton).performClick()
    }

    /** The screens [a] opens, in order, once there are [count] of them. */
    private fun opened(a: Activity, count: Int = 1): List<String> {
        val out = ArrayList<Intent>()
        // nextStartedActivity removes each intent it returns, so the intents are gathered into
        // out. The wait ends once count screens have started, for example 2 for a login that opens
        // the hall and a promotion.
        Live.await("the screens after login") { shadowOf(a).nextStartedActivity?.let { out += it }; out.size >= count }
        // Kept so a test can build one of the started screens.
        last = out
        return out.map { it.component!!.className }
    }

    private var last: List<Intent> = emptyList()

    /**
     * The name on the first account with this social key; first throws if none has it.
     */
    private fun owner(social: String) = synchronized(data) { data.accounts.first { it.social == social }.name }

    @Test fun guestSignsInAnonymouslyAndTheButtonHidesAfterFiveGuestGames() {
        val l = launcher()
        l.findViewById<Button>(R.id.guestButton).performClick()
        assertEquals(listOf(MainHallActivity::class.java.name), opened(l))
        assertTrue(HTTPClient.instance.isGuestPlayer)
        // A guest's account is the one whose social key is "guest:" plus the Firebase user's uid.
        assertEquals(owner("guest:" + FirebaseAuth.getInstance().currentUser!!.uid), HTTPClient.instance.user)

        // With the count at five, a launcher built afterwards must hide the guest button.
        UserPreference.instance.setGuestGameCount(5)
        assertEquals(View.GONE, launcher().findViewById<View>(R.id.guestButton).visibility)
    }

    @Test fun twitterAndFacebookAnswersOfSocialAuthReachLoginWithTheirTokens() {
        val l = launcher()
        l.findViewById<View>(R.id.auth_with_tw).performClick()
        // The launcher asked for a result. Clearing the queue keeps this intent out of what opened
        // reads later.
        val request = shadowOf(l).nextStartedActivityForResult.also { shadowOf(l).clearNextStartedActivities() }
        val social = Robolectric.buildActivity(SocialAuthActivity::class.java, request.intent).setup().get()
        var web: WebView? = null
        // The sign-in starts on a background thread, so the dialog's web view appears later. A
        // last loaded URL shows the authenticate page was requested.
        Live.await("Twitter's sign-in page") {
            web = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).view as? WebView }
            web?.let { shadowOf(it).lastLoadedUrl } != null
        }
        // The web view fetches nothing under Robolectric, so the page is read over HTTP. Its first
        // href is taken as the link to follow.
        val page = URL(shadowOf(web).lastLoadedUrl).readText()
        // Calling the client's hook with that link stands in for a tap. If the link begins with
        // the redirect URI, it starts the access-token leg.
        web!!.webViewClient.shouldOverrideUrlLoading(web, Regex("href=\"([^\"]+)\"").find(page)!!.groupValues[1])
        // SocialAuthActivity finishes once the sign-in answers, leaving its result code and
        // intent.
        Live.await("the sign-in's answer") { social.isFinishing }
        val answer = shadowOf(social).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(social).resultCode)
        assertEquals(1, answer.getIntExtra(SocialAuthActivity.PARAM_SOCIAL_ID, 0))
        shadowOf(l).receiveResult(request.intent, Activity.RESULT_OK, answer)
        assertEquals(listOf(ChangeLoginActivity::class.java.name), opened(l))
        // 1 is the ID that ZenberelTwitterSocialNetwork reports.
        assertEquals(1, last[0].getIntExtra(LoginTask.PARAM_SOCIAL_ID, 0))
        assertEquals(owner("tw:" + answer.getStringExtra("token")), HTTPClient.instance.user)

        // Clearing the session makes the second launcher log in again.
        HTTPClient.instance.session = null
        val l2 = launcher()
        l2.findViewById<View>(R.id.auth_with_tw).performClick()
        val r2 = shadowOf(l2).nextStartedActivityForResult.also { shadowOf(l2).clearNextStartedActivities() }
        // A Facebook answer is handed over directly, with soc_id 4 and its token, without
        // SocialAuthActivity.
        shadowOf(l2).receiveResult(r2.intent, Activity.RESULT_OK, Intent().putExtra("soc_id", 4).putExtra("token", "fb-token"))
        opened(l2)
        assertEquals(owner("fb:fb-token"), HTTPClient.instance.user)
    }

    @Test fun googleSignInAnswerReachesLoginWithItsIdToken() {
        val l = launcher()
        l.findViewById<View>(R.id.auth_with_gplus).performClick()
        val request = shadowOf(l).nextStartedActivityForResult.also { shadowOf(l).clearNextStartedActivities() }
        assertEquals(LoginActivity.RC_SIGN_IN, request.requestCode)
        // The account's id token is g-token, which the server data keys as google:g-token.
        val account = GoogleSignInAccount.zaa(null, "g-token", "g@mail.example", null, null, null, null, 0L, "g-user", emptySet())
        shadowOf(l).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS))
        assertEquals(listOf(ChangeLoginActivity::class.java.name), opened(l))
        assertEquals(owner("google:g-token"), HTTPClient.instance.user)
    }

    @Test fun fingerprintOnTheNextStartLogsInWithTheKeptPassword() {
        // A first password login stores the name for the next start.
        opened(passwordLogin("bob", "bob123"))
        assertEquals("bob", LoginPreference.instance.loginName)
        // The fingerprint setting, with the session and user cleared, makes the next launcher
        // offer fingerprint login.
        SettingPreferences.instance.useFingerprint = true
        HTTPClient.instance.session = null
        HTTPClient.instance.user = null
        val next = launcher()
        assertEquals(View.VISIBLE, next.findViewById<View>(R.id.imgFingerprintLogin).visibility)
        next.loginWhenBiometricAuthenticationSuccessful() // what the prompt's success calls
        assertEquals(listOf(MainHallActivity::class.java.name), opened(next))
        assertEquals("bob", HTTPClient.instance.user)
    }

    @Test fun aBonusOpensThePromotionWhoseBuyButtonStaysUnpaid() {
        // Yuri's login opens at least two screens, and one of them is the promotion.
        assertTrue(opened(passwordLogin("yuri", "yuri123"), 2).contains(PromotionActivity::class.java.name))
        val promo = Live.start(last.first { it.component!!.className == PromotionActivity::class.java.name })
        assertTrue(promo.findViewById<TextView>(R.id.subtitle).text.contains("Dec 31, 2099"))
        promo.findViewById<View>(R.id.promoBanner).performClick()
        // Tapping the banner must leave the balance at zero.
        synchronized(data) { assertEquals(0f, data.account("yuri").balance) }
    }

    @Test fun aDisturbPageOpensAfterLogin() {
        assertTrue(opened(passwordLogin("zoe", "zoe123"), 2).contains(DisturbActivity::class.java.name))
        val page = Live.start(last.first { it.component!!.className == DisturbActivity::class.java.name })
        val web = shadowOf(page.findViewById<WebView>(R.id.webView))
        // The page's HTML is loaded as data with a base URL, so its text is checked there.
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("Enjoying the game?"))
    }

    @Test fun anOldVersionGetsTheUpdateDialog() {
        // The row names this program's app identifier, which should bring the update dialog at
        // login.
        val row = hashMapOf("app" to Game.getInstance().appIdentifier, "store" to "market://details?id=x")
        synchronized(data) { data.rows("oldapp").add(row) }
        try {
            val l = passwordLogin("alice", "alice123")
            Live.await("the update dialog") {
                ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title.toString() } == l.getString(R.string.login_old_version_title)
            }
        } finally {
            // Removed in finally, so later tests in the class log in without it.
            synchronized(data) { data.rows("oldapp").remove(row) }
        }
    }

    /** The code the phone-code stand-in "sent" by SMS, as its log tells. */
    private fun smsCode(): String {
        // Waits until the phone-code provider has logged under PhoneAuthProvider.
        Live.await("the SMS code") { ShadowLog.getLogsForTag("PhoneAuthProvider").isNotEmpty() }
        shadowOf(Looper.getMainLooper()).idle() // its onCodeSent
        // The code is the text after the last ": " of the newest log line.
        return ShadowLog.getLogsForTag("PhoneAuthProvider").last().msg.substringAfterLast(": ")
    }

    @Test fun phoneRegistrationWithTheCountryPickerSendsTheSmsCodeThenSetsThePhone() {
        val l = launcher()
        l.click(R.id.newPlayerButton)
        val r = Live.start(shadowOf(l).nextStartedActivity)
        r.type(R.id.username, "phoebe")
        r.type(R.id.passwd, "pass1234")
        r.type(R.id.confirm_passwd, "pass1234")
        r.click(R.id.phoneRadioButton)
        r.click(R.id.selectCodeButton)
        // The picker writes the country code into the phone field, and the number is appended to
        // it: +44 and 7700900123 give +447700900123.
        pick("United Kingdom (+44)")
        assertEquals("+44", r.findViewById<EditText>(R.id.phoneEdit).text.toString())
        r.findViewById<EditText>(R.id.phoneEdit).append("7700900123")
        r.click(R.id.sendCodeButton)
        // Presses the positive button of the dialog left open after sending the code.
        press()
        r.type(R.id.phoneCodeEdit, smsCode())
        r.click(R.id.signupButton)
        dialogSays(R.string.signup_success_message_phone1)
        synchronized(data) { with(data.account("phoebe")) { assertEquals("+447700900123", phone); assertTrue(phoneConfirmed) } }
    }

    @Test fun anUnconfirmedPlayerResendsTheEmailCodeAndConfirmsAPhone() {
        val l = passwordLogin("frank", "frank123")
        // The login answer for an unconfirmed player shows this dialog, and pressing it starts the
        // confirmation screen.
        dialogSays(R.string.confirm_requared_message)
        press()
        val c = Live.start(shadowOf(l).nextStartedActivity)
        assertTrue(c is ConfirmSignupActivity)
        c.click(R.id.emailRadioButton)
        c.type(R.id.confirmEditText, "frank@mail.example")
        c.click(R.id.confirmButton)
        dialogSays(R.string.confirm_signup_complete1)
        synchronized(data) { assertTrue(data.account("frank").emailConfirmed) }

        // A second ConfirmSignupActivity, from a plain intent, confirms the phone.
        val p = Live.start(Intent(c, ConfirmSignupActivity::class.java))
        p.click(R.id.phoneRadioButton)
        p.click(R.id.selectCodeButton)
        // Even with the negative button, the code lands in the field, as the final phone +15550188
        // shows.
        pick("USA (+1)", DialogInterface.BUTTON_NEGATIVE)
        p.findViewById<EditText>(R.id.confirmEditText).append("5550188")
        p.click(R.id.submitCodeButton)
        p.type(R.id.confirmCodeEditText, smsCode())
        p.click(R.id.confirmButton)
        dialogSays(R.string.confirm_signup_complete)
        synchronized(data) { assertEquals("+15550188", data.account("frank").phone) }
    }

    @Test fun fullSignupChecksTheZipAndTermsThenMakesTheVipAndLogsInAgain() {
        val f = Live.fromDrawer(Live.login("walt", "walt123"), R.string.menu_manage_account)
        assertTrue(f is FullSignupActivity)
        // Waits until the form's countryPicker exists before using the pickers.
        Live.await("the account") { (f as FullSignupActivity).countryPicker != null }
        f.type(R.id.firstNameEdit, "Walt")
        f.type(R.id.lastNameEdit, "West")
        f.click(R.id.radio_female_button)
        f.click(R.id.editYear); pick("1980")
        f.click(R.id.countryEdit); pick("USA")
        f.click(R.id.stateEdit); pick("MA")
        f.type(R.id.postalCodeEdit, "0211")
        // The first submit, with terms unchecked, must show the validation message. The second
        // must refuse the four-digit zip 0211, and the five-digit 02110 then succeeds.
        f.click(R.id.submitButton)
        dialogSays(R.string.vip_signup_validation3)
        f.click(R.id.termsCheckBox)
        f.click(R.id.submitButton)
        dialogSays(R.string.vip_signup_failed_bad_zip)
        f.type(R.id.postalCodeEdit, "02110")
        f.click(R.id.submitButton)
        dialogSays(R.string.vip_signup_congratulations)
        // VIP is not set yet; it comes only after the congratulation dialog is pressed and the
        // login runs again.
        assertFalse(HTTPClient.instance.isVIP)
        press()
        Live.await("the new login") { HTTPClient.instance.isVIP }
        // F comes from the female radio button and US from picking USA.
        synchronized(data) { with(data.account("walt")) { assertEquals(listOf("Walt", "F", 1980, "US", "MA", "02110"), listOf(first, gender, yob, ccode, state, zip)) } }
    }

    @Test fun aTemporaryNameIsCheckedAndSavedWithAnIconThenLoginGoesOnToTheHall() {
        val l = launcher()
        l.click(R.id.auth_with_gplus)
        val request = shadowOf(l).nextStartedActivityForResult.also { shadowOf(l).clearNextStartedActivities() }
        // The photo points at the server's avatar script, so the social photo loads during the
        // test.
        val photo = Uri.parse("http://" + System.getProperty("server.address") + "/cgi-bin/get_avatar.plx?uid=1002")
        val account = GoogleSignInAccount.zaa(null, "g-rename", null, null, null, null, photo, 0L, "g-user2", emptySet())
        shadowOf(l).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS))
        opened(l)
        val c = Live.start(last[0])
        // Waits until the image view holds the downloaded picture.
        Live.await("the social photo") { c.findViewById<ImageView>(R.id.avatarImage).drawable != null }
        assertEquals(View.VISIBLE, c.findViewById<View>(R.id.changeIconBlock).visibility)
        c.click(R.id.changeIconButton)
        val iconRequest = shadowOf(c).nextStartedActivityForResult.also { shadowOf(c).clearNextStartedActivities() }
        val icons = Live.start(iconRequest.intent) as ChangeIconActivity
        // Choosing imageView5 is expected to save avatar 6 on the account, as checked below.
        icons.click(R.id.imageView5)
        icons.click(R.id.submitButton)
        // ChangeIconActivity's result is handed back to the name screen by hand.
        shadowOf(c).receiveResult(iconRequest.intent, shadowOf(icons).resultCode, shadowOf(icons).resultIntent)
        c.type(R.id.userName, "gus")
        val note = c.findViewById<TextView>(R.id.checkLoginNote)
        // The name check answers later. The note then reads the available message formatted with
        // "gus".
        Live.await("the name check") { note.text.toString() == String.format(c.getString(R.string.signup_note1_available), "gus") }
        c.click(R.id.changeLoginSubmitButton)
        assertEquals(listOf(MainHallActivity::class.java.name), opened(c))
        assertEquals("gus", HTTPClient.instance.user)
        synchronized(data) { assertEquals(6, data.account("gus").avatar) }
        val hall = Live.start(last[0]) // the game session carries the new name: the hall shows it and asks no more
        Live.await("the new name in the hall") { hall.findViewById<TextView>(R.id.playerName).text.toString() == "gus" }
        // generateSequence takes every remaining started intent until none is left, and none may
        // be ChangeLoginActivity.
        assertTrue(generateSequence { shadowOf(hall).nextStartedActivity }.none { it.component!!.className == ChangeLoginActivity::class.java.name })
    }

    @Test fun anAccountWithoutAConfirmedEmailMeetsTheRegistrationGateForTicketsAndPictures() {
        val hall = Live.login("erin", "erin123") // a confirmed phone, no confirmed email
        // Tapping tickets must meet the full-registration dialog, dismissed with its negative
        // button.
        hall.click(R.id.ticketLayout)
        dialogSays(R.string.main_menu_full_registration_requared)
        press(DialogInterface.BUTTON_NEGATIVE)
        val account = Live.fromDrawer(hall, R.string.menu_manage_account)
        account.click(R.id.userIcon)
        val icons = Live.start(shadowOf(account).nextStartedActivity)
        icons.click(R.id.choosePictureButton)
        dialogSays(R.string.change_icon_needs_reg_message)
        press()
        // The positive press on the picture dialog must lead to ConfirmSignupActivity.
        assertEquals(ConfirmSignupActivity::class.java.name, shadowOf(icons).nextStartedActivity.component!!.className)
    }

    @Test fun resetPasswordByNameAndPhoneWithTheCountryPicker() {
        val l = launcher()
        l.click(R.id.forgotPasswordButton)
        val p = Live.start(shadowOf(l).nextStartedActivity)
        assertTrue(p is ResetPasswordActivity)
        p.type(R.id.usernameEditText, "erin")
        p.click(R.id.phoneRadioButton)
        p.click(R.id.selectCodeButton)
        pick("USA (+1)")
        p.findViewById<EditText>(R.id.phoneEdit).append("5550100")
        p.click(R.id.sendRequest)
        // The answer dialog's title is the restored title, a space, and the name.
        Live.await("the answer") { dialog()?.let { shadowOf(it).title.toString() } == p.getString(R.string.recover_password_restored_title) + " erin" }
    }
}

// The login and sign-up forms' steps, shared with NewPlayerJobsTest.

internal fun launcher() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

/**
 * May return an earlier dialog that is already closed, so callers check what it shows.
 */
internal fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

/**
 * Matches only a showing dialog with this message. == true treats no dialog yet as not done.
 */
internal fun dialogSays(text: Int) = Live.await("the message $text") {
    dialog()?.let { it.isShowing && shadowOf(it).message.toString() == it.context.getString(text) } == true
}

/** Presses [button] of the open dialog; its click comes through the main looper. */
internal fun press(button: Int = DialogInterface.BUTTON_POSITIVE) {
    // !! fails when no dialog has been shown yet.
    dialog()!!.getButton(button).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

internal fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

internal fun Activity.click(id: Int) = findViewById<View>(id).performClick()

/** Stops the wheel of the open picker dialog at [item] (what the wheel reports when it settles) and presses [button]. */
internal fun pick(item: String, button: Int = DialogInterface.BUTTON_POSITIVE) {
    // Every picker in these forms is found by the yearPicker id, whether it lists years, countries
    // or codes.
    val wheel = dialog()!!.findViewById<CenteredListView>(R.id.yearPicker)
    // Selects the first position whose item equals the text; first throws if the item isn't
    // listed.
    wheel.onItemSelectedListener.onItemSelected(wheel, (0 until wheel.adapter.count).first { wheel.adapter.getItem(it) == item })
    press(button)
}
