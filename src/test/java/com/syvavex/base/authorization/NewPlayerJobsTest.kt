/*
 * Runs the flows a newcomer meets end to end against a StandIn server whose setup gives walt the
 * country code GB and marks erin as a guest. The flows are Facebook sign-in through the SDK's web
 * page, returning to login after an email sign-up, the manage-account form, changing email, and a
 * guest's drawer. Screens are opened by clicking real buttons and then taken from Robolectric's
 * started-activity queue with Live.start. Live.await polls until each asynchronous answer shows.
 * The guest test instead turns the main looper by hand, so it can see the hall before the guest
 * mode arrives.
 */
package com.syvavex.base.authorization

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.facebook.FacebookActivity
import com.gccolony.backgammon.AppTestRunner
import com.gccolony.backgammon.Live
import com.gccolony.backgammon.StandIn
import com.google.android.material.navigation.NavigationView
import com.syvavex.base.R
import com.syvavex.base.authorization.activities.ChangeLoginActivity
import com.syvavex.base.authorization.activities.LoginActivity
import com.syvavex.base.httpserver.HTTPClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The login jobs as a new player meets them: Facebook sign-in, the login screen after an email sign-up, full sign-up keeping the shown country, change email, a guest's free-only drawer. */
@RunWith(AppTestRunner::class)
class NewPlayerJobsTest {
    companion object {
        /**
         * The lambda edits the store before any test runs. walt's GB must come back from the
         * manage-account form unchanged, and erin's guest flag drives the drawer test.
         */
        @get:ClassRule @JvmStatic val standIn = StandIn { it.account("walt").ccode = "GB"; it.account("erin").guest = true }
        private val data get() = standIn.data
    }

    /**
     * Depth-first search for the first WebView: a WebView returns itself, a ViewGroup searches its
     * children in index order, and any other view gives null.
     */
    private fun webView(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    @Test fun facebookSignInStartsTheSdkScreenWhoseTokenLogsIn() {
        with(shadowOf(RuntimeEnvironment.getApplication())) {
            grantPermissions(android.Manifest.permission.INTERNET) // the manifest's, which Android grants at install
            checkActivities(true) // no Facebook app here: starting it fails as on a phone without it
        }
        val l = launcher()
        l.click(R.id.auth_with_fb)
        // Reads the SDK's start request and empties the queue, so the later nextStartedActivity
        // sees only what the login result starts.
        val request = shadowOf(l).nextStartedActivityForResult.also { shadowOf(l).clearNextStartedActivities() }
        assertEquals(FacebookActivity::class.java.name, request.intent.component!!.className)
        val fb = Robolectric.buildActivity(FacebookActivity::class.java, request.intent)
            .also { shadowOf(it.get()).setCallingActivity(l.componentName) }.setup().get() // started for a result, as Android does
        // without the Facebook app the SDK signs in through its web page, which ends at its redirect with the token and the
        // signed request naming the user
        var web: WebView? = null
        // Polls until the latest dialog holds a WebView, the SDK's sign-in page; web is assigned
        // as a side effect of the condition.
        Live.await("Facebook's sign-in page") { web = ShadowDialog.getLatestDialog()?.window?.decorView?.let(::webView); web != null }
        // The signed request is "sig." followed by URL-safe, unwrapped Base64 of the JSON
        // {"user_id":"4242"}.
        val signed = "sig." + Base64.encodeToString("{\"user_id\":\"4242\"}".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
        // Passing the redirect URL to the page's WebViewClient hands the SDK the token fb-new
        // without loading any page.
        web!!.webViewClient.shouldOverrideUrlLoading(web, "fbconnect://success#access_token=fb-new&expires_in=5183999&signed_request=$signed")
        Live.await("the SDK's answer") { fb.isFinishing }
        // Once the SDK screen finishes, its result code and intent are delivered to the login
        // screen as Android would on return.
        shadowOf(l).receiveResult(request.intent, shadowOf(fb).resultCode, shadowOf(fb).resultIntent)
        var next: Intent? = null
        // The intent is captured inside the condition, since nextStartedActivity removes it from
        // the queue when read.
        Live.await("the screen after login") { shadowOf(l).nextStartedActivity?.also { next = it } != null }
        assertEquals(ChangeLoginActivity::class.java.name, next!!.component!!.className)
        // A new social account goes to ChangeLoginActivity with PARAM_SOCIAL_ID 4. HTTPClient must
        // be logged in as the server account whose social field is fb:fb-new.
        assertEquals(4, next!!.getIntExtra(LoginTask.PARAM_SOCIAL_ID, 0))
        assertEquals(synchronized(data) { data.accounts.first { it.social == "fb:fb-new" }.name }, HTTPClient.instance.user)
    }

    /**
     * After the sign-up dialog is confirmed, the registration screen starts LoginActivity with the
     * new name filled in. Any dialog still showing must not be the lost-connection message.
     */
    @Test fun anEmailSignUpLandsOnTheLoginScreenWithoutTheLostConnectionMessage() {
        val l = launcher()
        l.click(R.id.newPlayerButton)
        val r = Live.start(shadowOf(l).nextStartedActivity)
        r.type(R.id.username, "nina")
        r.type(R.id.passwd, "nina1234")
        r.type(R.id.confirm_passwd, "nina1234")
        r.click(R.id.emailRadioButton)
        r.type(R.id.emailBlock, "nina@mail.example")
        r.click(R.id.signupButton)
        dialogSays(R.string.signup_success_message_email)
        press()
        val back = Live.start(shadowOf(r).nextStartedActivity) as LoginActivity
        assertEquals("nina", back.findViewById<EditText>(R.id.loginEdit).text.toString())
        // null when there is no dialog or it is not showing, which makes the assertion pass;
        // otherwise the shown text doubles as the failure message.
        val shown = dialog()?.takeIf { it.isShowing }?.let { shadowOf(it).message.toString() }
        assertFalse(shown, shown == back.getString(R.string.lost_connection))
    }

    /**
     * The form shows the stored GB as United Kingdom. Submitting without touching the country must
     * send GB back, checked in the server's account.
     */
    @Test fun fullSignUpKeepingTheShownCountrySendsItsCode() {
        val f = Live.fromDrawer(Live.login("walt", "walt123"), R.string.menu_manage_account)
        Live.await("the account's country") { f.findViewById<Button>(R.id.countryEdit).text == "United Kingdom" }
        f.type(R.id.firstNameEdit, "Walt")
        f.type(R.id.lastNameEdit, "West")
        f.click(R.id.editYear); pick("1980")
        f.click(R.id.termsCheckBox)
        f.click(R.id.submitButton)
        dialogSays(R.string.vip_signup_congratulations)
        synchronized(data) { assertEquals("GB", data.account("walt").ccode) }
    }

    /**
     * First direct child that is a Button, used to reach the button beside a label or field in the
     * same parent; throws NoSuchElementException if there is none.
     */
    private fun ViewGroup.button() = (0 until childCount).map(::getChildAt).first { it is Button }

    /**
     * The email screen opens with the current address prefilled. It finishes once the server
     * accepts the address typed into the confirm field, and the account then holds the new
     * address.
     */
    @Test fun changeEmailSendsTheTypedNewAddress() {
        val a = Live.fromDrawer(Live.login("alice", "alice123"), R.string.menu_manage_account)
        val current = a.findViewById<TextView>(R.id.emailLabel)
        Live.await("the account") { current.text == "alice@mail.example" }
        (current.parent as ViewGroup).button().performClick()
        val e = Live.start(shadowOf(a).nextStartedActivity)
        assertEquals("alice@mail.example", e.findViewById<EditText>(R.id.emailEdit).text.toString())
        e.type(R.id.confirmEditText, "alice.new@mail.example")
        (e.findViewById<EditText>(R.id.confirmEditText).parent as ViewGroup).button().performClick()
        Live.await("the accepted address") { e.isFinishing }
        synchronized(data) { assertEquals("alice.new@mail.example", data.account("alice").email) }
    }

    @Test fun aGuestsDrawerFollowsTheModeThatArrivesAfterTheHallIsBuilt() {
        val l = launcher()
        l.type(R.id.loginEdit, "erin")
        l.type(R.id.passwdEdit, "erin123")
        l.click(R.id.loginButton)
        var hall: Activity? = null
        // The main looper is turned by hand, one task per pass for up to 15 seconds, rather than
        // through Live.await, so the hall starts before the server's mode answer is processed.
        val end = System.currentTimeMillis() + 15_000
        while (hall == null && System.currentTimeMillis() < end) {
            Thread.sleep(5)
            // one task at a time, with the stand-in held: the login's answer opens the hall before the mode's answer can come
            synchronized(data) { shadowOf(Looper.getMainLooper()).runOneTask(); shadowOf(l).nextStartedActivity?.let { hall = Live.start(it) } }
        }
        val menu = hall!!.findViewById<NavigationView>(R.id.navigationView).menu
        fun titles() = (0 until menu.size()).map { menu.getItem(it).title.toString() }
        // Just after it is built the drawer still lists the paid items, proving the hall existed
        // before the guest mode arrived.
        assertTrue(titles().containsAll(listOf("Buy tickets", "Tournaments")))
        Live.await("the free-only drawer") { titles().none { it == "Buy tickets" || it == "Tournaments" } } // ONLY_FREE, the stand-in's mode for guests
    }
}
