package com.gccolony.backgammon

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import com.syvavex.base.authorization.activities.LoginActivity
import com.syvavex.base.data.network.TCPClient
import org.robolectric.Robolectric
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
            System.setProperty("server.address", "127.0.0.1:" + it.httpPort())
        }

    @JvmStatic
    fun seedData(): Data = Data.load(Paths.get("stubs/server/standin-data.txt"))

    @JvmStatic
    fun stopServer(server: StandInServer) {
        server.stop()
        System.clearProperty("server.address")
    }

    val tcpClient: TCPClient get() = BaseApplication.getInstance().connectManager.tcpClient!!

    /** Starts the launcher, logs in as [name] through its form, and returns the next screen once the game session knows the player. */
    @JvmStatic
    fun login(name: String, password: String): Activity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.loginEdit).setText(name)
        login.findViewById<EditText>(R.id.passwdEdit).setText(password)
        login.findViewById<Button>(R.id.loginButton).performClick()
        var next: Intent? = null
        await("the screen after login") { shadowOf(login).nextStartedActivity?.also { next = it } != null }
        await("the game session") { tcpClient.dataProvider.currentPlayer?.name == name }
        return Robolectric.buildActivity(Class.forName(next!!.component!!.className) as Class<Activity>, next).setup().get()
    }

    /** Runs the main looper in step with the clock until [done] holds, failing after [seconds]. */
    @JvmStatic
    @JvmOverloads
    fun await(what: String, seconds: Long = 15, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }
}
