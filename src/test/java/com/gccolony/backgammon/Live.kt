/*
 * Drives the program from Robolectric tests against a StandInServer. startServer and stopServer
 * move the server.address property between the server's HTTP port and AppTestRunner.NOWHERE, and
 * StandIn ties that to one test class. The screen helpers build activities with Robolectric, click
 * through forms and follow the intents each screen starts, because Robolectric does not start
 * them. The program answers on other threads, so every wait goes through await, which sleeps and
 * advances the main looper together. rebindSingletons repoints objects that outlive a test at the
 * current test's TCPClient.
 */
package com.gccolony.backgammon

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.google.android.material.navigation.NavigationView
import com.squareup.picasso.PicassoProvider
import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import com.syvavex.base.authorization.activities.LoginActivity
import com.syvavex.base.data.network.Receiver
import com.syvavex.base.data.network.TCPClient
import com.syvavex.base.domain.helpers.SendMessageHelper
import com.syvavex.base.utils.SingletonHolderUtils
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.TicketInteractor
import com.syvavex.base.purchaseTickets.TicketPurchase
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import com.syvavex.base.mainhall.HallJobsTest.Companion.button
import com.zenberel.backgammon.game.GameActivity
import org.robolectric.Shadows.shadowOf
import standin.Data
import standin.StandInServer
import java.nio.file.Paths
import java.time.Duration

/** Test helpers that run inside the Robolectric sandbox. */
object Live {
    /** Starts the stand-in server from its data file on free ports and points the program's server setting at it. */
    @JvmStatic
    @JvmOverloads
    fun startServer(data: Data = seedData()): StandInServer =
        StandInServer.start(data, 0, 0).also {
            // Ports 0 and 0 let the system choose free HTTP and TCP ports. The property must be
            // set before any screen that connects is built.
            System.setProperty("server.address", "127.0.0.1:" + it.httpPort())
        }

    /**
     * The path is resolved against the directory the tests run in.
     */
    @JvmStatic
    fun seedData(): Data = Data.load(Paths.get("stubs/server/standin-data.txt"))

    @JvmStatic
    fun stopServer(server: StandInServer) {
        server.stop()
        // Points the program back at the closed port, so later connections don't reach a stopped
        // server's address.
        System.setProperty("server.address", AppTestRunner.NOWHERE)
    }

    /**
     * The !! fails at once if the application has no TCP client yet.
     */
    val tcpClient: TCPClient get() = BaseApplication.getInstance().connectManager.tcpClient!!

    /** Starts the launcher, logs in as [name] through its form, and returns the next screen once the game session knows the player. */
    @JvmStatic
    fun login(name: String, password: String): Activity {
        // The provider must exist before the screens that load avatars are built.
        avatars()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.loginEdit).setText(name)
        login.findViewById<EditText>(R.id.passwdEdit).setText(password)
        login.findViewById<Button>(R.id.loginButton).performClick()
        var next: Intent? = null
        // nextStartedActivity removes the intent as it returns it, so it is kept in next the first
        // time it appears.
        await("the screen after login") { shadowOf(login).nextStartedActivity?.also { next = it } != null }
        // The returned screen is built only after the game session has the player, so it starts
        // with a logged-in session.
        await("the game session") { tcpClient.dataProvider.currentPlayer?.name == name }
        return start(next!!)
    }

    /** Creates Picasso's provider, which Robolectric doesn't create from the manifest: avatars load through it. */
    @JvmStatic
    fun avatars() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    /** Builds and shows the screen [intent] names. */
    @JvmStatic
    fun start(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    /** Taps [menuButton], which opens its screen's menu, and returns the menu's items. */
    @JvmStatic
    fun menu(menuButton: android.view.View): android.view.ViewGroup {
        menuButton.performClick()
        // Reads the application's latest popup window, so the tap must have opened one. Otherwise
        // an older popup, or none, is read.
        return shadowOf(menuButton.context.applicationContext as android.app.Application).latestPopupWindow.contentView as android.view.ViewGroup
    }

    /** Creates a table through [hall]'s drawer item and form, which [fill] sets first, and builds the game screen it opens. */
    @JvmStatic
    @JvmOverloads
    fun createTable(hall: Activity, fill: (Activity) -> Unit = {}): ActivityController<GameActivity> {
        val form = fromDrawer(hall, R.string.menu_create_table)
        fill(form)
        button(form.window.decorView, "Create table").performClick()
        // Robolectric does not deliver a finished activity's result. The form's result code and
        // intent are handed to the hall as the answer to the request it started for a result.
        shadowOf(hall).receiveResult(shadowOf(hall).peekNextStartedActivityForResult().intent, shadowOf(form).resultCode, shadowOf(form).resultIntent)
        // peek leaves the intent queued, so the next line can take it.
        await("the game screen") { shadowOf(hall).peekNextStartedActivity()?.component?.className == GameActivity::class.java.name }
        // visible() attaches the game screen's window so its views are laid out and shown.
        return Robolectric.buildActivity(GameActivity::class.java, shadowOf(hall).nextStartedActivity).setup().visible()
    }

    /** Picks the main hall's drawer item titled [title] and returns the screen it opens. */
    @JvmStatic
    fun fromDrawer(hall: Activity, title: Int): Activity {
        val menu = hall.findViewById<NavigationView>(R.id.navigationView).menu
        // Compares titles with the resolved string resource. first throws NoSuchElementException
        // when no item matches.
        val item = (0 until menu.size()).map { menu.getItem(it) }.first { it.title == hall.getString(title) }
        // Runs the item's selection as a tap would, which starts the screen read on the next line.
        menu.performIdentifierAction(item.itemId, 0)
        return start(shadowOf(hall).nextStartedActivity)
    }

    /**
     * Robolectric keeps the program's singletons across tests in one JVM but gives each test a new Application: points
     * SendMessageHelper, Receiver and HTTPClient at this test's game session and TicketPurchase at its API client, and
     * drops an earlier test's session, mode and alerts.
     * AppTestRunner calls it before each test.
     */
    @JvmStatic
    fun rebindSingletons() {
        // The private client field is replaced by reflection with this test's TCPClient.
        HTTPClient::class.java.getDeclaredField("client").apply { isAccessible = true }.set(HTTPClient.getInstance(), tcpClient)
        // Drops a session left by an earlier test's login.
        HTTPClient.getInstance().session = null
        com.syvavex.base.Mode.currentMode = com.syvavex.base.Mode.FULL // as a new process starts, until the server's answer
        // Removes any change listener left from an earlier test.
        com.syvavex.base.Mode.onChange = null
        // Each class is built around this test's TCPClient. The new object goes into the instance
        // field that the class's Companion inherits from SingletonHolderUtils, replacing the one
        // made for an earlier application.
        for (c in listOf(SendMessageHelper::class.java, Receiver::class.java)) {
            val made = c.getConstructor(TCPClient::class.java).newInstance(tcpClient)
            SingletonHolderUtils::class.java.getDeclaredField("instance").apply { isAccessible = true }
                .set(c.getDeclaredField("Companion").get(null), made)
            // The TCPClient keeps its own reference to the helper, so it is pointed at the same
            // new object.
            if (made is SendMessageHelper) TCPClient::class.java.getDeclaredField("messageHelper").apply { isAccessible = true }.set(tcpClient, made)
        }
        // TicketPurchase's one instance, once made, keeps the API client of the application that made it
        val purchase = TicketPurchase::class.java.getDeclaredField("instance\$delegate").apply { isAccessible = true }.get(null) as Lazy<*>
        if (purchase.isInitialized()) TicketPurchase::class.java.getDeclaredField("ticketInteractor").apply { isAccessible = true }
            .set(purchase.value, TicketInteractor(NetworkClient.getInstance().api))
        val m = com.syvavex.base.Messenger.getInstance() // an earlier test's alert or queued messages don't block this test's
        com.syvavex.base.Messenger::class.java.getDeclaredField("previousAlertActive").apply { isAccessible = true }.set(m, false)
        (com.syvavex.base.Messenger::class.java.getDeclaredField("delayedMessages").apply { isAccessible = true }.get(m) as MutableCollection<*>).clear()
    }

    /** Runs the main looper in step with the clock until [done] holds, failing after [seconds]. */
    @JvmStatic
    @JvmOverloads
    fun await(what: String, seconds: Long = 15, done: () -> Boolean) {
        // The deadline uses the wall clock, because the server and the program's network threads
        // run in real time while the looper is advanced by hand.
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            // Sleeping gives other threads time. idleFor then runs the main-looper tasks due
            // within the next 20 ms of Robolectric's clock, so both clocks advance together. The
            // default 15 s allows at most about 750 rounds.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }
}

/**
 * The stand-in server of one test class, started before its first test and stopped after its last:
 * `companion object { @get:ClassRule @JvmStatic val standIn = StandIn() }`. [seed] edits the data before the server starts.
 */
class StandIn(private val seed: (Data) -> Unit = {}) : org.junit.rules.ExternalResource() {
    // Loaded when the rule object is made, so tests can read it. seed changes it only in before.
    val data: Data = Live.seedData()
    // Assigned in before; reading it earlier throws UninitializedPropertyAccessException.
    lateinit var server: StandInServer

    override fun before() {
        // seed runs first, so the server starts from the edited data.
        seed(data)
        server = Live.startServer(data)
    }

    override fun after() = Live.stopServer(server)
}
