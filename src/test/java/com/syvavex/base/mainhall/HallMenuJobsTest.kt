/*
 * Checks the hall's drawer and the screens it opens after a real login, using the class-wide
 * server and data from the StandIn rule, with one account made a guest. Drawer items are fired
 * through HallJobsTest's helpers, and each started intent is read once so its target class or
 * extras can be compared. The tests also change app-wide state, namely the preferences singleton
 * and an account's signature flag. They either restore it in finally or drive it to a finished
 * state through the screen.
 */
package com.syvavex.base.mainhall

import android.app.PendingIntent
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.view.MotionEvent
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gccolony.backgammon.AppTestRunner
import com.gccolony.backgammon.Live
import com.syvavex.base.R
import com.syvavex.base.ShareReceiver
import com.syvavex.base.SoundEngine
import com.syvavex.base.data.preferences.SettingPreferences
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.mainhall.HallJobsTest.Companion.button
import com.syvavex.base.mainhall.HallJobsTest.Companion.drawer
import com.syvavex.base.mainhall.HallJobsTest.Companion.started
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadow.api.Shadow
import org.junit.ClassRule
import com.gccolony.backgammon.StandIn

/** The hall's drawer, preferences, referral and signature, from login, against the stand-in server. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class HallMenuJobsTest {
    companion object {
        @get:ClassRule @JvmStatic val standIn = StandIn { it.account("walt").guest = true }
        val data get() = standIn.data
    }

    /**
     * Fires the drawer item with this title and returns the started screen's class name, or null
     * if nothing was started.
     */
    private fun opens(hall: android.app.Activity, title: Int): String? {
        drawer(hall, hall.getString(title))
        return started(hall)?.component?.className
    }

    @Test
    fun drawerItemsOpenTheirScreensByModeAndAccount() {
        val h = Live.login("alice", "alice123")
        val menu = h.findViewById<com.google.android.material.navigation.NavigationView>(R.id.navigationView).menu
        assertEquals(listOf("Create table", "Preferences", "Buy tickets", "Tournaments", "Manage account", "Invite a friend", "Ladder",
            "Forum", "Help", "Exit"), (0 until menu.size()).map { menu.getItem(it).title.toString() }.filter { it != h.getString(R.string.menu_count_game) })
        // Each item must start exactly the named class, with the item's title as the failure
        // message; started consumes each intent, so every pair reads its own start.
        mapOf(R.string.menu_create_table to "com.zenberel.backgammon.mainhall.CreateTableActivity",
            R.string.menu_preferences to "com.syvavex.base.mainhall.setting.PreferencesActivity",
            R.string.tournaments to "com.syvavex.base.tournament.TournamentsListActivity",
            R.string.menu_manage_account to "com.syvavex.base.manageaccount.ManageAccountActivity",
            R.string.referral to ReferralActivity::class.java.name,
            R.string.MB_LADDER to "com.syvavex.base.ladder.presentation.activities.main.LadderHallActivity",
            R.string.MB_FORUM to "com.syvavex.base.forum.ui.topicList.TopicListActivity"
        ).forEach { (title, screen) -> assertEquals(h.getString(title), screen, opens(h, title)) }
        drawer(h, "Help")
        // The help intent carries a boolean extra keyed by the full page path, here the long help
        // page.
        assertTrue(started(h)!!.getBooleanExtra("file:///android_asset/help/{lang}/help.html", false))

        Live.tcpClient.logout()
        val free = Live.login("walt", "walt123") // the stand-in's mode for guests: ONLY_FREE
        val freeMenu = free.findViewById<com.google.android.material.navigation.NavigationView>(R.id.navigationView).menu
        // The guest's drawer is awaited rather than read once, and it must have no paid items.
        Live.await("the free-only drawer") { (0 until freeMenu.size()).map { freeMenu.getItem(it).title.toString() }.none { it == "Buy tickets" || it == "Tournaments" } }
        // For a guest, Manage account leads to full signup instead.
        assertEquals("com.syvavex.base.authorization.activities.FullSignupActivity", opens(free, R.string.menu_manage_account))
        drawer(free, "Help")
        // The guest's help extra names the short help page.
        assertTrue(started(free)!!.getBooleanExtra("file:///android_asset/help/{lang}/help-short.html", false))
    }

    @Test
    fun preferencesSaveTheSwitchesThatSoundsAutoRollChatAndFingerprintRead() {
        val hall = Live.login("alice", "alice123")
        val app = RuntimeEnvironment.getApplication()
        // Reports fingerprint hardware through the shadows so the preferences screen offers the
        // fingerprint switch.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java)).setIsHardwareDetected(true)
        val s = SettingPreferences.instance
        // Turned on first so that the switch must start checked.
        s.useFingerprint = true
        // The original values are saved so finally can put the shared singleton back for other
        // tests.
        val music = s.isMusicOn; val roll = s.autoRoll; val chat = s.disallowChatMessagesPref
        val screen = Live.fromDrawer(hall, R.string.menu_preferences)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // Finds a row by its label among the rows currently laid out and returns that row's
        // switch.
        fun switch(title: Int) = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.textPreferences).text == screen.getString(title) }.findViewById<Switch>(R.id.checkbox)
        try {
            assertEquals(music, switch(R.string.pref_music).isChecked)
            switch(R.string.pref_music).performClick()
            // The music switch writes through to the sound engine, not only to the preferences.
            assertEquals(!music, SoundEngine.getInstance().isMusicOn)
            switch(R.string.pref_auto_roll).performClick()
            assertEquals(!roll, s.autoRoll)
            switch(R.string.pref_disallow_chat).performClick()
            assertEquals(!chat, s.disallowChatMessagesPref)
            val finger = switch(R.string.preferences_fingerprint)
            assertTrue(finger.isShown && finger.isChecked)
            finger.performClick()
            assertFalse(s.useFingerprint)
        } finally { s.isMusicOn = music; s.autoRoll = roll; s.disallowChatMessagesPref = chat }
    }

    @Test
    fun referralSharesALinkWithThePlayersName() {
        val screen = Live.fromDrawer(Live.login("alice", "alice123"), R.string.referral)
        screen.findViewById<View>(R.id.shareButton).performClick()
        val chooser = started(screen)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The share text must carry the name in a URL-encoded query, where %3D is an encoded
        // equals sign.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("pal%3Dalice"))
        // FLAG_NO_CREATE only returns a pending intent that already exists, so a result here
        // proves the screen registered one for ShareReceiver.
        val share = PendingIntent.getBroadcast(screen, 0, Intent(screen, ShareReceiver::class.java), PendingIntent.FLAG_NO_CREATE)
        assertEquals(ShareReceiver::class.java.name, shadowOf(share).savedIntent.component!!.className)
    }

    @Test
    fun signatureIsAskedBeforeBuyingTicketsWhenTheLoginSaysSoAndUploads() {
        // Other threads read this account, so the flag is set under the data lock.
        synchronized(data) { data.account("bob")!!.signNeeded = true }
        com.syvavex.base.Messenger.getInstance().onActivityDidDisappear() // an alert left open by an earlier test
        val h = Live.login("bob", "bob123")
        assertTrue(HTTPClient.getInstance().needsSignature())
        // While a signature is needed, Buy tickets opens the signature screen.
        drawer(h, "Buy tickets")
        val sign = started(h)!!
        assertEquals(SignatureActivity::class.java.name, sign.component!!.className)
        val screen = Live.start(sign)
        val pad = (screen.findViewById<android.view.ViewGroup>(R.id.paintContainer)).getChildAt(0)
        // A down event and a move event draw a stroke on the pad, so there is something to submit.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, 80f, 60f, 0))
        button(screen.window.decorView, "Submit").performClick()
        // Waits for the account's flag to clear after the upload, reading it under the same lock.
        Live.await("the upload") { synchronized(data) { !data.account("bob")!!.signNeeded } }
        Live.await("the client told") { !HTTPClient.getInstance().needsSignature() }
        Live.await("the message") { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message == screen.getString(R.string.signature_sent) }
        val sent = ShadowAlertDialog.getLatestAlertDialog()
        // Dismisses the confirmation and idles the looper so that no dialog is left open for the
        // next test.
        sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
