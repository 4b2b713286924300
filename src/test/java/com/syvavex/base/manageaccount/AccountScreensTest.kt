/*
 * Runs the account screens as alice against the server and account data of the StandIn class rule.
 * Each test opens a screen from the drawer or the hall header and drives its views. It then checks
 * the started intent, the dialog text or the account row the server changed. Reads and writes of
 * data hold its lock, and a test that changes alice's account puts the old value back in a finally
 * block. @After logs the client out, so each test logs in afresh.
 */
package com.syvavex.base.manageaccount

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.gccolony.backgammon.AppTestRunner
import com.gccolony.backgammon.Live
import com.gccolony.backgammon.Live.await
import com.google.android.material.tabs.TabLayout
import com.syvavex.base.R
import com.syvavex.base.manageaccount.Screens.dialog
import com.syvavex.base.manageaccount.Screens.next
import com.syvavex.base.manageaccount.userInformation.PlayerInformationActivity
import com.syvavex.base.support.WebViewActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.ClassRule
import com.gccolony.backgammon.StandIn

/** Manage account, change icon/name/password/email, balance and player information as alice. */
@RunWith(AppTestRunner::class)
class AccountScreensTest {
    companion object {
        @get:ClassRule @JvmStatic val standIn = StandIn { it.account("erin").guest = true } // a guest with a full sign-up
        val server get() = standIn.server
        val data get() = standIn.data
    }

    @After fun logout() = Live.tcpClient.logout()

    private fun alice() = data.account("alice")

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Logs in, opens Manage account from the drawer and waits for the account answer. */
    private fun manageAccount(): ManageAccountActivity {
        val hall = Live.login("alice", "alice123")
        // The login label is filled once the account answer arrives, so waiting for "alice" means
        // the other labels are read after the answer.
        return (Live.fromDrawer(hall, R.string.menu_manage_account) as ManageAccountActivity).also { a -> await("the account") { text(a, R.id.loginLabel) == "alice" } }
    }

    /**
     * Clicks the screen's submit button and waits, with a limit of 10 passed to await, until done
     * holds; refusals and successes are both awaited this way.
     */
    private fun submit(a: Activity, what: String, done: () -> Boolean) {
        a.findViewById<View>(R.id.submitButton).performClick()
        await(what, 10, done)
    }

    @Test
    fun manageAccountShowsTheAccountOpensEachChangeScreenAndHidesThePaidPartWhenOnlyFree() {
        val a = manageAccount()
        assertEquals("alice@mail.example", text(a, R.id.emailLabel))
        assertEquals("Alice Adler", text(a, R.id.nameLabel))
        await("the avatar") { a.findViewById<ImageView>(R.id.userIcon).drawable != null }
        a.changeAvatar(null)
        // peekNextStartedActivity leaves the intent queued; the loop below drains it before the
        // next check.
        assertEquals(2, shadowOf(a).peekNextStartedActivity().getIntExtra("avatar_id", 0))
        // Before each opener, the while loop drains every queued intent, so nextStartedActivity
        // then returns the one that opener started. The trailing Unit makes the performClick
        // lambda fit () -> Unit.
        for ((open, screen) in listOf<Pair<() -> Unit, Class<*>>>({ a.changeAvatar(null) } to ChangeIconActivity::class.java,
                { a.changeName(null) } to ChangeNameActivity::class.java, { a.changePassword(null) } to ChangePasswordActivity::class.java,
                { a.changeEmail(null) } to ChangeEmailActivity::class.java, { a.findViewById<View>(R.id.viewAccButton).performClick(); Unit } to BalanceActivity::class.java)) {
            while (shadowOf(a).nextStartedActivity != null);
            open()
            assertEquals(screen.name, shadowOf(a).nextStartedActivity.component!!.className)
        }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.payedFeatures).visibility)
        Live.tcpClient.logout()
        val free = Live.fromDrawer(Live.login("erin", "erin123"), R.string.menu_manage_account) // the stand-in's mode for guests: ONLY_FREE
        assertEquals(View.GONE, free.findViewById<View>(R.id.payedFeatures).visibility)
    }

    @Test
    fun changeIconSendsAStockFaceAndUploadsAPicture() {
        val a = manageAccount()
        a.changeAvatar(null)
        val icons = next(a, ChangeIconActivity::class.java)
        // Picking this face and submitting must leave 6 as the avatar in alice's data row and
        // return RESULT_OK to the caller.
        icons.findViewById<View>(R.id.imageView5).performClick()
        submit(icons, "the face change") { icons.isFinishing }
        assertEquals(6, synchronized(data) { alice().avatar })
        assertEquals(Activity.RESULT_OK, shadowOf(icons).resultCode)

        a.changeAvatar(null)
        val upload = next(a, ChangeIconActivity::class.java)
        upload.findViewById<View>(R.id.choosePictureButton).performClick() // alice's email is confirmed: the picker opens
        val pick = shadowOf(upload).nextStartedActivity
        assertEquals(Intent.ACTION_PICK, pick.action)
        // A real 40 by 40 PNG is encoded so the upload reads image bytes, and the shadow content
        // resolver serves the content URI from those bytes.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = Uri.parse("content://media/external/images/1")
        shadowOf(upload.contentResolver).registerInputStream(uri, ByteArrayInputStream(png.toByteArray()))
        // Hands the picked URI back as the picker's result, as a completed pick would.
        shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        // The finally block clears the uploaded picture and sets the avatar back to 3 even if the
        // wait fails.
        try {
            submit(upload, "the uploaded picture") { synchronized(data) { alice().picture } != null }
        } finally { synchronized(data) { alice().picture = null; alice().avatar = 3 } }
    }

    @Test
    fun changeNameAndEmailSendTheirRequestsAndShowTheAnswer() {
        val a = manageAccount()
        a.changeName(null)
        val name = next(a, ChangeNameActivity::class.java)
        assertEquals("Alice", text(name, R.id.firstNameEdit))
        // An empty first name with a blank last name must be refused with the invalid-name
        // message.
        name.findViewById<EditText>(R.id.firstNameEdit).setText("")
        name.findViewById<EditText>(R.id.lastNameEdit).setText(" ")
        name.sumbitButtonClick(null)
        await("the refusal") { dialog().contains(name.getString(R.string.change_name_error_invalid)) }
        name.findViewById<EditText>(R.id.firstNameEdit).setText("Alicia")
        name.findViewById<EditText>(R.id.lastNameEdit).setText("Adler")
        name.sumbitButtonClick(null)
        try {
            await("the new name") { name.isFinishing }
            assertEquals("Alicia", synchronized(data) { alice().first })
            // The finished screen's result code and intent are delivered to Manage account, which
            // must then show the new full name.
            shadowOf(a).receiveResult(Intent(a, ChangeNameActivity::class.java), shadowOf(name).resultCode, shadowOf(name).resultIntent)
            await("the refreshed overview") { text(a, R.id.nameLabel) == "Alicia Adler" }
        } finally { synchronized(data) { alice().first = "Alice" } }

        a.changeEmail(null)
        val email = next(a, ChangeEmailActivity::class.java)
        assertEquals("alice@mail.example", text(email, R.id.emailEdit))
        // A confirmation that differs from the email field is refused with the wrong-email
        // message; the matching address then goes through.
        email.findViewById<EditText>(R.id.confirmEditText).setText("alice.mail.example")
        email.sumbitButtonClick(null)
        await("the refusal") { dialog().contains(email.getString(R.string.change_email_error_wrong_email)) }
        email.findViewById<EditText>(R.id.confirmEditText).setText("alice@mail.example")
        email.sumbitButtonClick(null)
        await("the accepted email") { email.isFinishing }
    }

    @Test
    fun changePasswordChecksTheOldOneAndHidesItForAnAccountWithoutPassword() {
        val a = manageAccount()
        a.changePassword(null)
        val pw = next(a, ChangePasswordActivity::class.java)
        assertEquals(View.VISIBLE, pw.findViewById<View>(R.id.oldPasswordEdit).visibility)
        // A wrong old password with two matching new ones must get the old-password refusal.
        pw.findViewById<EditText>(R.id.oldPasswordEdit).setText("wrong")
        for (id in listOf(R.id.newPasswordEdit, R.id.confirmNewPasswordEdit)) pw.findViewById<EditText>(id).setText("alice456")
        submit(pw, "the refusal") { dialog().contains("Old password is wrong") }
        pw.findViewById<EditText>(R.id.oldPasswordEdit).setText("alice123")
        try {
            submit(pw, "the new password") { pw.isFinishing }
            assertEquals("alice456", synchronized(data) { alice().password })
            // With the stored password emptied, a fresh Manage account opens on the still
            // logged-in client. Its password screen hides the old-password field, and the first
            // password is set without it.
            synchronized(data) { alice().password = "" }
            val none = Robolectric.buildActivity(ManageAccountActivity::class.java).setup().get()
            await("the account") { text(none, R.id.loginLabel) == "alice" }
            none.changePassword(null)
            val nopw = next(none, ChangePasswordActivity::class.java)
            assertEquals(View.GONE, nopw.findViewById<View>(R.id.oldPasswordEdit).visibility)
            for (id in listOf(R.id.newPasswordEdit, R.id.confirmNewPasswordEdit)) nopw.findViewById<EditText>(id).setText("alice789")
            submit(nopw, "the first password") { nopw.isFinishing }
            assertEquals("alice789", synchronized(data) { alice().password })
        } finally { synchronized(data) { alice().password = "alice123" } }
    }

    @Test
    fun balanceFromTheHeaderListsTheStatementNewestFirstAndEachRowOpensItsPage() {
        val hall = Live.login("alice", "alice123")
        hall.findViewById<View>(R.id.ticketLayout).performClick()
        val a = next(hall, BalanceActivity::class.java)
        val list = a.findViewById<ListView>(R.id.listView)
        // Only BalanceItem entries are kept, so other adapter entries do not count in the row
        // indices.
        val rows = { (0 until list.adapter.count).mapNotNull { list.adapter.getItem(it) as? BalanceCell.BalanceItem } }
        await("the statement") { rows().size >= 5 }
        val goods = rows().indexOfFirst { it.id == "301" }
        val match = rows().indexOfFirst { it.id == "7001" }
        // Goods row 301 must come before match row 7001, as the statement is listed newest first.
        assertTrue("newest first", goods in 0 until match)
        val port = server.httpPort()
        for ((row, page) in listOf(match to "show_mt.plx?tid=7001&", goods to "vgoodinfo.plx?id=301&")) {
            // ListView positions count header views before adapter rows, so the row index is
            // shifted by headerViewsCount.
            list.performItemClick(null, list.headerViewsCount + row, 0)
            val open = shadowOf(a).nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, open.component!!.className)
            // Each row opens the web view on the server's page for its kind, with the row's id in
            // the query.
            assertTrue(open.getStringExtra("url")!!.startsWith("http://127.0.0.1:$port/cgi-bin/$page"))
        }
        // Position 0 must open no screen.
        list.performItemClick(null, 0, 0)
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun playerInformationFromTheHeaderShowsThreeTabsAndEditOpensManageAccount() {
        val hall = Live.login("alice", "alice123")
        hall.findViewById<View>(R.id.playerName).performClick()
        val a = next(hall, PlayerInformationActivity::class.java)
        // Each information row is an included layout whose value sits in its data TextView; a
        // missing view yields null instead of failing.
        fun row(id: Int) = a.findViewById<View>(id)?.findViewById<TextView>(R.id.data)?.text?.toString()
        await("the player info") { row(R.id.firstName) == "Alice" && row(R.id.city) == "Boston" }
        a.findViewById<View>(R.id.editButton).performClick()
        assertEquals(ManageAccountActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        val tabs = a.findViewById<TabLayout>(R.id.tabLayout)
        // Tab 1 holds game statistics and tab 2 ladder statistics, and each is awaited rather than
        // read at once.
        tabs.getTabAt(1)!!.select()
        await("the game statistics") { row(R.id.games) == "120" && row(R.id.gamesWon) == "70" && row(R.id.breakStreak) == "7" } // the server's statistics sent at login
        tabs.getTabAt(2)!!.select()
        await("the ladder statistics") { row(R.id.ladderRank) == "3" && row(R.id.ladderPoints) == "41" }
    }
}
