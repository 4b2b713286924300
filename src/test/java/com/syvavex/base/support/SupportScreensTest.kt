package com.syvavex.base.support

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.gccolony.backgammon.AppTestRunner
import com.gccolony.backgammon.Live
import com.gccolony.backgammon.Live.await
import com.google.android.gms.ads.AdView
import com.google.android.material.navigation.NavigationView
import com.syvavex.base.R
import com.syvavex.base.ReferrerReciever
import com.syvavex.base.ads.AdManager
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.TicketInteractor
import com.syvavex.base.manageaccount.Screens.dialog
import com.syvavex.base.manageaccount.Screens.next
import com.syvavex.base.manageaccount.Screens.texts
import com.syvavex.base.purchaseTickets.TicketPurchase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.junit.ClassRule
import com.gccolony.backgammon.StandIn

/** Jobs 6-11 of issue 7 (help, contact us, web view, buy tickets, ads, install referrer) from alice's main hall. */
@RunWith(AppTestRunner::class)
class SupportScreensTest {
    companion object {
        @get:ClassRule @JvmStatic val standIn = StandIn()
        val server get() = standIn.server
        val data get() = standIn.data
    }

    @After fun logout() = Live.tcpClient.logout()

    private val base get() = "http://127.0.0.1:" + server.httpPort()

    private fun help(): HelpActivity = Live.fromDrawer(Live.login("alice", "alice123"), R.string.help) as HelpActivity

    /** The rows of [list], all laid out. */
    private fun rows(list: RecyclerView) = list.run { measure(0, 0); layout(0, 0, 480, 4000); (0 until childCount).map { getChildAt(it) } }

    private fun row(help: Activity, title: Int) =
        rows(help.findViewById(R.id.recyclerView)).first { texts(it).contains(help.getString(title)) }.performClick()

    private fun web(from: Activity) = next(from, WebViewActivity::class.java).let { it to shadowOf(it.findViewById<WebView>(R.id.webview)) }

    @Test
    fun helpMenuOpensItsPagesFromTheAssetsAndTheServer() {
        val h = help()
        val rows = rows(h.findViewById(R.id.recyclerView)).flatMap { texts(it) }
        for (t in listOf(R.string.how_to_start_playing, R.string.rules, R.string.strategy_tips, R.string.contact_us, R.string.referral,
                R.string.privacy_and_security, R.string.privacy_policy)) assertTrue(h.getString(t), rows.contains(h.getString(t)))
        row(h, R.string.rules)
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
        assertTrue(client.shouldOverrideUrlLoading(wv, "file:///android_asset/help/en/contact_us.html"))
        assertEquals(ContactUsActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
        assertTrue(client.shouldOverrideUrlLoading(wv, "file:///android_asset/help/en/ladder.html"))
        val ladder = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, ladder.action)
        assertTrue(ladder.dataString!!, ladder.dataString!!.startsWith("$base/cgi-bin/ladder.plx?gid=5&partner=AA&a_usr=alice&a_sid="))
        assertTrue(client.shouldOverrideUrlLoading(wv, "file:///android_asset/help/en/gtc99.html"))
        assertEquals("$base/cgi-bin/termsandcond.plx?lang=en", view.lastLoadedUrl)
        assertTrue(!client.shouldOverrideUrlLoading(wv, "file:///android_asset/help/en/rules.html"))
    }

    @Test
    fun contactUsOffersTheTopicsFillsNameAndEmailAndPostsTheMessage() {
        val h = help()
        row(h, R.string.contact_us)
        val c = next(h, ContactUsActivity::class.java)
        await("the account's name and email") { c.findViewById<EditText>(R.id.nameEdit).text.toString() == "Alice Adler" }
        assertEquals("alice@mail.example", c.findViewById<EditText>(R.id.emailEdit).text.toString())
        c.findViewById<View>(R.id.topicEdit).performClick()
        rows(ShadowDialog.getLatestDialog().findViewById(R.id.recycler)).first { texts(it).contains("Tickets and payments") }.performClick()
        assertEquals("Tickets and payments", c.findViewById<TextView>(R.id.topicEdit).text.toString())
        c.findViewById<EditText>(R.id.commentEdit).setText("Where are my tickets?")
        val before = synchronized(data) { data.rows("message").size }
        c.findViewById<View>(R.id.submitButton).performClick()
        await("the answer") { dialog().contains(c.getString(R.string.contact_us_submitted)) }
        val msg = synchronized(data) { data.rows("message")[before] }
        assertEquals(listOf("alice", "2", "Alice Adler", "Where are my tickets?"), listOf(msg["usr"], msg["category"], msg["name"], msg["Your_Comments"]))
    }

    @Test
    fun contactUsShowsAnErrorWhenTheServerAnswersANonZeroCode() {
        val hall = Live.login("alice", "alice123")
        val topics = synchronized(data) { data.rows("contact").toList().also { data.rows("contact").clear() } }
        try {
            val c = Live.start(Intent(hall, ContactUsActivity::class.java))
            await("the error") { dialog().contains(c.getString(R.string.contact_us_error)) }
            assertTrue(!c.isFinishing)
        } finally { synchronized(data) { data.rows("contact").addAll(topics) } }
    }

    private fun complete(receipt: String) = TicketPurchase::class.java
        .getDeclaredMethod("checkBillingResult", BillingResult::class.java, MutableList::class.java).apply { isAccessible = true }
        .invoke(TicketPurchase.instance, BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
            mutableListOf(Purchase(receipt, "sig")))

    private fun balance() = synchronized(data) { data.account("alice").balance }

    @Test
    fun buyTicketsStaysUnpaidAndCreditsOnlyAPurchaseTheTestCompletes() {
        val hall = Live.login("alice", "alice123")
        val start = balance()
        // TicketPurchase outlives the test's application: point it at this test's server, as Live does with other singletons
        TicketPurchase::class.java.getDeclaredField("ticketInteractor").apply { isAccessible = true }
            .set(TicketPurchase.instance, TicketInteractor(NetworkClient.getInstance().api))
        val menu = hall.findViewById<NavigationView>(R.id.navigationView).menu
        menu.performIdentifierAction((0 until menu.size()).map { menu.getItem(it) }.first { it.title == hall.getString(R.string.menu_buy_tickets) }.itemId, 0)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(dialog().none { it.startsWith("Set of 2 Tickets") }) // no billing service here: setup fails, nothing is offered
        assertEquals(start, balance())
        val token = "tok-" + System.nanoTime()
        val receipt = """{"orderId":"GPA.1","productId":"game6_tickets_7","purchaseTime":1,"purchaseState":0,"purchaseToken":"$token","acknowledged":true}"""
        complete(receipt)
        await("the credit") { dialog().contains("Tickets successfully purchased") }
        assertEquals(start + 7, balance())
        ShadowDialog.getLatestDialog().dismiss()
        complete(receipt)
        complete("""{"orderId":"GPA.2","purchaseToken":"x","acknowledged":true}""")
        await("the review answer") { dialog().contains("Payment sent for review") }
        assertEquals(start + 7, balance())
    }

    @Test
    fun adLevelFromTheLoginDecidesTheBanner() {
        for ((level, banner) in listOf(0 to false, 1 to false, 3 to true)) {
            synchronized(data) { data.account("alice").advLevel = level }
            val hall = Live.login("alice", "alice123")
            assertEquals(level, AdManager.getAdUserStatus())
            val slot = hall.findViewById<LinearLayout>(R.id.ads_banner)
            assertEquals("level $level", banner, slot.visibility == View.VISIBLE && slot.getChildAt(0) is AdView)
            Live.tcpClient.logout()
        }
        synchronized(data) { data.account("alice").advLevel = 0 }
    }

    @Test
    fun installReferrerIsStored() {
        val app = RuntimeEnvironment.getApplication()
        app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.packageName)
            .putExtra("referrer", "utm_medium=link&utm_source=friend"))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("friend", ReferrerReciever.getReferrer(app))
    }
}
