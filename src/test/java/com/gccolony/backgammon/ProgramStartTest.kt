/*
 * Checks the path a player takes at start. It builds the login screen in the program's real
 * application class, logs in through the form with Live, and waits until the main hall lists
 * tables from the StandInServer. Along the way, show draws each screen into a PNG under
 * target/screenshots and prints its visible texts, so the run can be checked by eye. One server,
 * from the class rule, serves the whole class.
 */
package com.gccolony.backgammon

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syvavex.base.authorization.activities.LoginActivity
import com.syvavex.base.mainhall.MainHallActivity
import com.zenberel.backgammon.BackgammonApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream
import org.junit.ClassRule

/** The program's start (the README's start command): the launcher in its application, against the stand-in server. */
@RunWith(AppTestRunner::class)
class ProgramStartTest {
    companion object {
        @get:ClassRule @JvmStatic val standIn = StandIn()
    }

    /**
     * Collects, depth first, the non-blank text of every shown TextView under v, Buttons and
     * EditTexts included. For example, a layout with a label and a hidden hint gives only the
     * label.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() && v.isShown }
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun show(screen: android.app.Activity, name: String) {
        val root = screen.window.decorView
        // A view not yet laid out has zero size, and createBitmap rejects zero, so 480 by 800 is
        // used instead.
        val bitmap = Bitmap.createBitmap(root.width.takeIf { it > 0 } ?: 480, root.height.takeIf { it > 0 } ?: 800, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // mkdirs creates target/screenshots when it is missing.
        val out = File("target/screenshots/$name.png").apply { parentFile.mkdirs() }
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${screen.javaClass.simpleName} shows: ${texts(root)} (screenshot ${out.path})")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun launcherStartsAndLogsInToTheMainHall() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(login.application is BackgammonApplication)
        show(login, "login")
        val hall = Live.login("alice", "alice123")
        assertEquals(MainHallActivity::class.java, hall.javaClass)
        val data = Live.tcpClient.dataProvider
        // More than one player means others besides the logged-in one are listed.
        Live.await("the stand-in's players and tables") { data.getPlayersList().size > 1 && data.getTables().isNotEmpty() }
        // Texts appear only once the recycler has bound at least one shown row.
        Live.await("the hall's table rows") { texts(hall.findViewById(com.syvavex.base.R.id.tablesRecycler)).isNotEmpty() }
        show(hall, "main_hall")
    }
}
