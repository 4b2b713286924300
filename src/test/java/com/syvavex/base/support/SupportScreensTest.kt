/*
 * Drives help, contact, web, purchase, ad and referrer paths as alice against the StandIn class
 * rule's server and data. Screens are opened from the help list, the hall header or the drawer.
 * They are followed through Screens.next and the shadows of each WebView or dialog, and
 * server-side effects are read from data under its lock. BillingClient is set up from the test,
 * which offers products, decides whether the next flow is paid, and acknowledges purchases.
 * Changed account data and contact topics are restored in finally blocks, and @After logs out.
 */
package com.syvavex.base.support

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import android.app.AlertDialog
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.gccolony.backgammon.AppTestRunner
import com.gccolony.backgammon.Live
import com.gccolony.backgammon.Live.await
import com.google.android.gms.ads.AdView
import com.syvavex.base.R
import com.syvavex.base.ReferrerReciever
import com.syvavex.base.ads.AdManager
import com.syvavex.base.authorization.activities.LoginActivity
import com.syvavex.base.mainhall.HallJobsTest.Companion.button
import com.syvavex.base.mainhall.HallJobsTest.Companion.drawer
import com.syvavex.base.mainhall.HallJobsTest.Companion.find
import com.syvavex.base.manageaccount.Screens.dialog
import com.syvavex.base.manageaccount.Screens.next
import com.syvavex.base.manageaccount.Screens.texts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.junit.ClassRule
import com.gccolony.backgammon.StandIn

/** Help, contact us, web view, buy tickets, ads and install referrer from alice's main hall. */
@RunWith(AppTestRunner::class)
class SupportScreensTest {
    companion object {
        @get:ClassRule @JvmStatic val standIn = StandIn()
        val server get() = standIn.server
        val data get() = standIn.data
    }

    @After fun logout() = Live.tcpClient.logout()

    /**
     * Root under which the app's server pages are expected, built from the local server's HTTP
     * port.
     */
    private val base get() = "http://127.0.0.1:" + server.httpPort()

    private fun help(): HelpActivity = Live.fromDrawer(Live.login("alice", "alice123"), R.string.help) as HelpActivity

    /** The rows of [list], all laid out. */
    private fun rows(list: RecyclerView) = list.run { measure(0, 0); layout(0, 0, 480, 4000); (0 until childCount).map { getChildAt(it) } }

    /**
     * rows first lays the list out in a 480 by 4000 box, since a RecyclerView has no child views
     * until measured and laid out. This then clicks the first row whose texts contain the title,
     * and first throws if none does.
     */
    private fun row(help: Activity, title: Int) =
        rows(help.findViewById(R.id.recyclerView)).first { texts(it).contains(help.getString(title)) }.performClick()

    /**
     * Returns the web screen with the shadow of its WebView, whose lastLoadedUrl tells which page
     * was loaded.
     */
    private fun web(from: Activity) = next(from, WebViewActivity::class.java).let { it to shadowOf(it.findViewById<WebView>(R.id.webview)) }

    @Test
    fun helpMenuOpensItsPagesFromTheAssetsAndTheServer() {
        val h = help()
        val rows = rows(h.findViewById(R.id.recyclerView)).flatMap { texts(it) }
        for (t in listOf(R.string.how_to_start_playing, R.string.rules, R.string.strategy_tips, R.string.contact_us, R.string.referral,
                R.string.privacy_and_security, R.string.privacy_policy)) assertTrue(h.getString(t), rows.contains(h.getString(t)))
        row(h, R.string.rules)
        // Rules is read from the app's assets, while privacy and security comes from the server
        // with the language as a query parameter.
        assertEquals("file:///android_asset/help/en/rules.html", web(h).second.lastLoadedUrl)
        row(h, R.string.privacy_and_security)
        assertEquals("$base/privacy2.html?lang=en", web(h).second.lastLoadedUrl)
        row(h, R.string.contact_us)
        next(h, ContactUsActivity::class.java)
    }

    @Test
    fun webViewInterceptsContactLadderAndTermsLinks() {
        val h = help()
        row(h, R.string.how_to_start_playing)
        val (page, view) = web(h)
        assertEquals("file:///android_asset/help/en/how_to_play.html", view.lastLoadedUrl)
        val client = view.webViewClient
        val wv = page.findViewById<WebView>(R.id.webview)
        // A link to the contact page is taken over and opens Contact us instead of loading.
        assertTrue(client.shouldOverrideUrlLoading(wv, "file:///android_asset/help/en/contact_us.html"))
        assertEquals(ContactUsActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
        assertTrue(client.shouldOverrideUrlLoading(wv, "file:///android_asset/help/en/ladder.html"))
        val ladder = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, ladder.action)
        // The ladder page becomes a VIEW intent on the server's ladder script, with alice's user
        // name and a session parameter appended.
        assertTrue(ladder.dataString!!, ladder.dataString!!.startsWith("$base/cgi-bin/ladder.plx?gid=5&partner=AA&a_usr=alice&a_sid="))
        assertTrue(client.shouldOverrideUrlLoading(wv, "file:///android_asset/help/en/gtc99.html"))
        // The terms link is also taken over, but it loads the server's terms page in the same
        // WebView.
        assertEquals("$base/cgi-bin/termsandcond.plx?lang=en", view.lastLoadedUrl)
        // Other asset pages such as rules load normally, since the client returns false for them.
        assertTrue(!client.shouldOverrideUrlLoading(wv, "file:///android_asset/help/en/rules.html"))
    }

    @Test
    fun contactUsOffersTheTopicsFillsNameAndEmailAndPostsTheMessage() {
        val h = help()
        row(h, R.string.contact_us)
        val c = next(h, ContactUsActivity::class.java)
        // Name and email are filled from the account later, so they are awaited before a topic is
        // picked.
        await("the account's name and email") { c.findViewById<EditText>(R.id.nameEdit).text.toString() == "Alice Adler" }
        assertEquals("alice@mail.example", c.findViewById<EditText>(R.id.emailEdit).text.toString())
        c.findViewById<View>(R.id.topicEdit).performClick()
        rows(ShadowDialog.getLatestDialog().findViewById(R.id.recycler)).first { texts(it).contains("Tickets and payments") }.performClick()
        assertEquals("Tickets and payments", c.findViewById<TextView>(R.id.topicEdit).text.toString())
        c.findViewById<EditText>(R.id.commentEdit).setText("Where are my tickets?")
        // The message count before submitting marks where the new row lands, so index before is
        // the row this submit added.
        val before = synchronized(data) { data.rows("message").size }
        c.findViewById<View>(R.id.submitButton).performClick()
        await("the answer") { dialog().contains(c.getString(R.string.contact_us_submitted)) }
        val msg = synchronized(data) { data.rows("message")[before] }
        // The posted row carries the login, category "2" for the chosen topic, the full name and
        // the comment text.
        assertEquals(listOf("alice", "2", "Alice Adler", "Where are my tickets?"), listOf(msg["usr"], msg["category"], msg["name"], msg["Your_Comments"]))
    }

    @Test
    fun contactUsShowsAnErrorWhenTheServerAnswersANonZeroCode() {
        val hall = Live.login("alice", "alice123")
        // The contact topic rows are copied out and removed, so the screen's topic request gets an
        // answer with a non-zero code; the finally block puts them back.
        val topics = synchronized(data) { data.rows("contact").toList().also { data.rows("contact").clear() } }
        try {
            val c = Live.start(Intent(hall, ContactUsActivity::class.java))
            await("the error") { dialog().contains(c.getString(R.string.contact_us_error)) }
            // On the error the screen must stay open.
            assertTrue(!c.isFinishing)
        } finally { synchronized(data) { data.rows("contact").addAll(topics) } }
    }

    private fun balance() = synchronized(data) { data.account("alice").balance }

    /** The ticket sets dialog, once it shows. */
    private fun sets(): AlertDialog {
        // Waits until the latest dialog is a showing AlertDialog with a list, which is how the
        // ticket sets appear.
        Live.await("the ticket sets") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.run { isShowing && listView != null } == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.items() = (0 until listView.adapter.count).map { listView.adapter.getItem(it).toString() }

    /**
     * Selects the list item at index set, then confirms with the positive button.
     */
    private fun AlertDialog.buy(set: Int) {
        listView.performItemClick(null, set, set.toLong())
        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun buyTicketsOffersTheStoreSetsEndsUnpaidAndCreditsOnceAPurchaseTheTestPays() {
        // Three products are offered with prices, which the dialog shows after each set name.
        for ((sku, price) in listOf("game6_tickets_2" to "€2.49", "game6_tickets_7" to "€7.99", "game6_tickets_15" to "€15.49")) BillingClient.offer(sku, price)
        val hall = Live.login("alice", "alice123")
        val start = balance()
        hall.findViewById<View>(R.id.adsText).performClick() // the hall's ads line
        val d = sets()
        assertEquals(listOf("Set of 2 Tickets €2.49", "Set of 7 Tickets €7.99", "Set of 15 Tickets €15.49"), d.items())
        // Index 1 is the set of 7 tickets.
        d.buy(1)
        // Running the main looper lets posted work from the closed flow finish before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(BillingClient.purchases().isEmpty()) // the buyer closed the flow: nothing bought, nothing sent
        assertTrue(dialog().isEmpty())
        assertEquals(start, balance())

        BillingClient.buyerPaysNextFlow()
        drawer(hall, hall.getString(R.string.menu_buy_tickets))
        sets().buy(1)
        await("the credit") { dialog().contains("Tickets successfully purchased") }
        // The set of 7 raises the balance by exactly 7.
        assertEquals(start + 7, balance())
        val bought = BillingClient.purchases().single()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle() // OK's handler runs: it ends this billing connection
        BillingClient.acknowledge(bought.purchaseToken) // the game's server's part: it acknowledges what it counted
        hall.findViewById<View>(R.id.adsText).performClick()
        sets().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Opening the sets again and cancelling must leave the acknowledged purchase consumed,
        // with the balance still at start plus 7, so it is credited once.
        await("the purchase consumed") { BillingClient.purchases().isEmpty() }
        assertEquals(start + 7, balance())
    }

    @Test
    fun aGuestIsToldWhyTicketsCannotBeBought() {
        Live.avatars()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.guestButton).performClick()
        var next: Intent? = null
        // The started intent is kept in next when it appears, so the hall can be started from it.
        await("the hall") { shadowOf(login).nextStartedActivity?.also { next = it } != null }
        val hall = Live.start(next!!)
        // The guest session is ready once the data provider has a current player, and only then is
        // the ads line tapped.
        await("the game session") { Live.tcpClient.dataProvider.currentPlayer != null }
        hall.findViewById<View>(R.id.adsText).performClick()
        await("the refusal") { dialog().contains("Guests cannot buy tickets") }
    }

    /**
     * Ad views are found as a TextView reading "Ad"; null means none is showing.
     */
    private fun ad(a: Activity) = find(a.window.decorView) { it is TextView && it.text == "Ad" }

    @Test
    fun adLevelDecidesTheBannerAndTheInterstitialAtTheTable() {
        // The finally block sets alice's ad level back to 0 after all four levels.
        try {
            for (level in listOf(0, 3, 2, 1)) { // level 1 last: its interstitial is left showing, so later game screens get none
                synchronized(data) { data.account("alice").advLevel = level }
                val hall = Live.login("alice", "alice123")
                assertEquals(level, AdManager.getAdUserStatus())
                val slot = hall.findViewById<LinearLayout>(R.id.ads_banner)
                // Levels 2 and 3 show a visible banner slot holding an AdView whose only text is
                // "Ad"; levels 0 and 1 must not.
                assertEquals("level $level", level >= 2, slot.visibility == View.VISIBLE && slot.getChildAt(0) is AdView && texts(slot) == listOf("Ad"))
                if (level <= 1) {
                    val g = Live.createTable(hall)
                    // Only level 1 shows an interstitial at the new table.
                    assertEquals("level $level", level == 1, ad(g.get()) != null)
                    if (level == 1) {
                        ad(g.get())!!.performClick()
                        // A click dismisses the interstitial.
                        assertEquals(null, ad(g.get()))
                        shadowOf(Looper.getMainLooper()).idle()
                        g.pause().resume() // dismissed: the code loaded the next one, which shows now
                        assertTrue(ad(g.get()) != null)
                    }
                }
                // Logging out here makes each level start from a fresh login.
                Live.tcpClient.logout()
            }
        } finally { synchronized(data) { data.account("alice").advLevel = 0 } }
    }

    @Test
    fun installReferrerIsStored() {
        val app = RuntimeEnvironment.getApplication()
        // The broadcast is addressed to this package so the app's referrer receiver gets it, and
        // idling the main looper delivers it before the read.
        app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.packageName)
            .putExtra("referrer", "utm_medium=link&utm_source=friend"))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The stored referrer is the utm_source value from the referrer extra.
        assertEquals("friend", ReferrerReciever.getReferrer(app))
    }
}
