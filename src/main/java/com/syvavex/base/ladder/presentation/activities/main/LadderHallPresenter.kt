/*
 * Fetches the current game's ladder as JSON on a background dispatcher, parses it with Gson into a
 * Ladder, and drives the view. The view turns progress on, shows the table, starts the clock from
 * the server time, then turns progress off. Every view call runs in the main-dispatcher scope.
 * onDestroy cancels that scope and stops the timer.
 */
package com.syvavex.base.ladder.presentation.activities.main

import com.syvavex.base.BaseApplication
import com.syvavex.base.Game
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.ladder.model.Ladder
import com.syvavex.base.ladder.utils.Timer
import com.google.gson.Gson

import java.io.IOException
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LadderHallPresenter(private val view: LadderHallViewIface) {
    val scope = CoroutineScope(Dispatchers.Main)
    private val timer = Timer()

    companion object {
        // A getter, so BaseApplication.url is called again on each access.
        private val BASE_URL get() = BaseApplication.url("https://www.ladderhost.example/cgi-bin/")
        private const val LADDER_INFO_URL = "ladder.plx?"
    }

    private fun getLadderInfo(): String {
        var result = ""
        val usr = HTTPClient.getInstance().user
        val sid = HTTPClient.getInstance().session
        // The query carries the user, session id, a json flag and the current game id, inserted as
        // they are.
        val request = "${BASE_URL}${LADDER_INFO_URL}usr=${usr}&sid=${sid}&json=1&gid=${Game.getInstance().gameId}"

        // On an I/O failure result stays empty and the error is shown on the main thread.
        try {
            result = URL(request).readText()
        } catch (e: IOException) {
            scope.launch { view.showError(e.message ?: "Error") }
            e.printStackTrace()
        }
        return result
    }

    fun viewDidLoad() {
        scope.launch {
            view.showProgressDialog(true)
            // The blocking read runs off the main thread, and its result returns to the main
            // dispatcher.
            val result = withContext(Dispatchers.Default) { getLadderInfo() }
            // After a failed read the text is empty, and Gson returns null for it, so no table is
            // shown.
            val ladder: Ladder? = Gson().fromJson(result, Ladder::class.java)
            if (ladder != null) view.showLadderTable(ladder)
            // The timer starts even when the ladder is null, with an empty server time.
            startTimer(ladder)
            view.showProgressDialog(false)
        }
    }

    private fun startTimer(ladder: Ladder?) {
        timer.apply {
            // Each string the timer hands back is shown as the ladder time.
            startTimer(ladder?.server_time ?: "") {
                view.showLadderTime(it)
            }
        }
    }

    fun onDestroy() {
        // Cancelling stops a load still in progress, and the clock's ticking.
        scope.cancel()
        timer.stopTimer()
    }
}
