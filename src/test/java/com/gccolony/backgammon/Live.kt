package com.gccolony.backgammon

import android.os.Looper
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
