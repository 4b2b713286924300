/*
 * Drives two list screens under Robolectric against the server that the StandIn class rule starts
 * once for the whole class. The standings test loads the real screen, then writes its non-public
 * total through reflection and reruns the range builder to count the ranges each total produces.
 * The forum test logs in through the HTTP API and hands the session to the shared HTTPClient. It
 * then checks what loading the next page, and pausing and resuming, do to the topic list's row
 * count. Because the lists fill asynchronously, every check waits on a condition through
 * Live.await first.
 */
package com.syvavex.base.ladder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.syvavex.base.R
import com.syvavex.base.forum.ui.topicList.TopicListActivity
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.ladder.presentation.activities.standings.LadderStandingsActivity
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import com.gccolony.backgammon.AppTestRunner
import com.gccolony.backgammon.Live
import org.junit.ClassRule
import com.gccolony.backgammon.StandIn

/** List rules against the stand-in server: standings ranges limited by the total, forum paging. */
@RunWith(AppTestRunner::class)
class ListRulesTest {
    companion object {
        @get:ClassRule @JvmStatic val standIn = StandIn()
        private val server get() = standIn.server
    }

    @Before
    fun avatars() = Live.avatars()

    private fun waitFor(condition: () -> Boolean) = Live.await("the list", 10, condition)

    @Test
    fun standingsRangesFollowTheTotal() {
        val a = Robolectric.buildActivity(LadderStandingsActivity::class.java).setup().get()
        // The range button's visibility only means something once the screen has set its adapter,
        // so the test waits for that first.
        waitFor { a.findViewById<RecyclerView>(R.id.standingsRecycleView).adapter != null }
        // the stand-in's ladder has fewer than 1000 players: one range, no range button
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.topStandingButton).visibility)
        val type = LadderStandingsActivity::class.java
        // Writes total, reruns setCurrentListRank and returns the length of the array it builds;
        // reflection is used because these members are not public.
        fun ranges(total: Int): Int {
            type.getDeclaredField("total").apply { isAccessible = true }.setInt(a, total)
            type.getDeclaredMethod("setCurrentListRank").apply { isAccessible = true }.invoke(a)
            return (type.getDeclaredField("currentListRankStandings").apply { isAccessible = true }.get(a) as Array<*>).size
        }
        // The expected counts are the total divided by 500 and rounded down: 999 gives 1, 2200
        // gives 4 and 4999 gives 9, so the pairs at 1000 and 5000 pin where the count steps.
        assertEquals(listOf(1, 2, 4, 9, 10), listOf(999, 1000, 2200, 4999, 5000).map { ranges(it) })
    }

    @Test
    fun forumPagesBy20AndAReturnDoesNotRepeatThem() {
        // Logs in through the HTTP API rather than the login screen, then copies the user and the
        // returned session into the shared HTTPClient so the topic list's requests are made as
        // that account.
        val login = JSONObject(URL("http://127.0.0.1:${server.httpPort()}/cgi-bin/api.plx?do=login&usr=alice&password=alice123").readText())
        HTTPClient.getInstance().user = "alice"
        HTTPClient.getInstance().session = login.getString("session")
        val c = Robolectric.buildActivity(TopicListActivity::class.java).setup()
        val a = c.get()
        val list = a.findViewById<RecyclerView>(R.id.content)
        // More than one row means the first page has arrived, and its row count is kept for the
        // later comparisons.
        waitFor { list.adapter!!.itemCount > 1 }
        val rows = list.adapter!!.itemCount
        // Waiting for pageInx 1 and for the progress bar to be gone makes sure the next page has
        // been applied before the rows are counted.
        a.loadMore()
        waitFor { a.pageInx == 1 && a.findViewById<View>(R.id.gcProgressBar).visibility == View.GONE }
        // An equal count means the new page took the place of the shown rows instead of being
        // appended to them.
        assertEquals(rows, list.adapter!!.itemCount)
        // After a pause and resume the screen returns to page 0, and the unchanged count shows
        // that the reload did not add the rows a second time.
        c.pause().resume()
        waitFor { a.pageInx == 0 }
        assertEquals(rows, list.adapter!!.itemCount)
    }
}
