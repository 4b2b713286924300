/*
 * Logs in as dave, whose login lands on the pager instead of the hall. Checks the pager's message
 * and challenge rows, the click-through to a ladder challenge chat, and Contact us. Close must
 * start the hall and finish the pager.
 */
package com.syvavex.base.pager

import android.widget.ListView
import com.gccolony.backgammon.AppTestRunner
import com.gccolony.backgammon.Live
import com.syvavex.base.R
import com.syvavex.base.ladder.presentation.activities.challengeChat.LadderChallengeChatActivity
import com.syvavex.base.mainhall.HallJobsTest
import com.syvavex.base.mainhall.HallJobsTest.Companion.texts
import com.syvavex.base.mainhall.MainHallActivity
import com.syvavex.base.support.ContactUsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.junit.ClassRule
import com.gccolony.backgammon.StandIn

/** The pager after login: the login answer's messages and ladder challenges, contact us, and on to the hall. */
@RunWith(AppTestRunner::class)
class PagerJobsTest {
    companion object {
        @get:ClassRule @JvmStatic val standIn = StandIn()
    }

    @Test
    fun pagerShowsMessagesAndChallengesOpensTheChallengeAndContactUsThenGoesToTheHall() {
        val pager = Live.login("dave", "dave123")
        assertEquals(PagerActivity::class.java, pager.javaClass)
        val list = pager.findViewById<ListView>(R.id.listView)
        // Both the paid-prize message and gina's challenge row must be present before any click.
        Live.await("the pager rows") { texts(list).run { any { "Your tournament prize has been paid." in it } && any { "gina" in it } } }
        val row = (0 until list.childCount).first { texts(list.getChildAt(it)).any { t -> "gina" in t } }
        list.performItemClick(list.getChildAt(row), row, row.toLong())
        // The chat intent is read from the application's shadow, because that is where this start
        // is recorded, not on the pager.
        val chat = shadowOf(pager.application).nextStartedActivity
        assertEquals(LadderChallengeChatActivity::class.java.name, chat.component!!.className)
        // Any extra key is accepted as long as one value is the Long 4.
        assertTrue(chat.extras!!.keySet().any { chat.extras!!.get(it) == 4L })
        HallJobsTest.button(pager.window.decorView, "Contact us").performClick()
        assertEquals(ContactUsActivity::class.java.name, shadowOf(pager).nextStartedActivity.component!!.className)
        HallJobsTest.button(pager.window.decorView, "Close").performClick()
        assertEquals(MainHallActivity::class.java.name, shadowOf(pager).nextStartedActivity.component!!.className)
        assertTrue(pager.isFinishing)
    }
}
