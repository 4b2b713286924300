/*
 * Drives the forum screens through the app after logging in against the StandIn rule's server,
 * checking both what the lists show and what the server accepts. topics opens the topic list from
 * the hall drawer, and post fills the creation form and waits for the moderator-approval dialog.
 * Lists reload only when their activity is paused and resumed, so tests do that before looking for
 * a new topic or reply. Rows are read from laid-out children of the RecyclerView, which is why the
 * waits check childCount as well as the adapter.
 */
package com.syvavex.base.forum

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gccolony.backgammon.AppTestRunner
import com.gccolony.backgammon.Live
import com.syvavex.base.R
import com.syvavex.base.forum.ui.ForumCreateActivity
import com.syvavex.base.forum.ui.replyList.ReplyListActivity
import com.syvavex.base.forum.ui.topicList.TopicListActivity
import com.syvavex.base.forum.ui.topicList.recycler.TopicListAdapter
import androidx.test.platform.app.InstrumentationRegistry.getInstrumentation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.junit.ClassRule
import com.gccolony.backgammon.StandIn

/** The forum from the main hall's drawer: topics, replies, a new topic and a reply, against the stand-in. */
@RunWith(AppTestRunner::class)
class ForumJobsTest {
    companion object {
        @get:ClassRule @JvmStatic val standIn = StandIn()
    }

    private fun rows(a: Activity) = a.findViewById<RecyclerView>(R.id.content)

    /**
     * Titles of the children currently laid out; children without a topic_title view are skipped
     * by mapNotNull.
     */
    private fun texts(list: RecyclerView) = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.topic_title)?.text?.toString() }

    private fun topics(name: String): Activity {
        // Every account's password here is its name followed by "123".
        val list = Live.fromDrawer(Live.login(name, name + "123"), R.string.MB_FORUM)
        assertTrue(list is TopicListActivity)
        // Waits for at least 4 items both in the adapter and as laid-out children, so row clicks
        // and texts find views.
        Live.await("the topics") { rows(list).adapter!!.itemCount >= 4 && rows(list).childCount >= 4 }
        return list
    }

    private fun post(from: Activity, title: String, message: String): Activity {
        from.findViewById<View>(R.id.createButton).performClick()
        val form = Live.start(shadowOf(from).nextStartedActivity)
        assertTrue(form is ForumCreateActivity)
        form.findViewById<EditText>(R.id.titleET).setText(title)
        form.findViewById<EditText>(R.id.messageET).setText(message)
        // The dialog before submitting, so the wait accepts only a dialog that appears afterwards.
        val before = ShadowDialog.getLatestDialog()
        form.findViewById<View>(R.id.createButton).performClick()
        Live.await("the pending approval note") { ShadowDialog.getLatestDialog().let { it != before &&
            it?.findViewById<TextView>(android.R.id.message)?.text == form.getString(R.string.post_pending_approval_moderator) } }
        return form
    }

    @Test
    fun topicListOpensTheRepliesOfARow() {
        val list = topics("bob")
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.createButton).visibility)
        // Titles in adapter order, used to find a row by its topic.
        val titles = (rows(list).adapter as TopicListAdapter).topicList.map { it.topic }
        assertTrue(titles.containsAll(listOf("Doubling cube question", "Opening moves", "Forum rules")))
        // Child positions run one ahead of topicList indices, hence the + 1.
        rows(list).getChildAt(titles.indexOf("Opening moves") + 1).performClick()
        val replies = Live.start(shadowOf(list).nextStartedActivity)
        assertTrue(replies is ReplyListActivity)
        Live.await("the replies") { rows(replies).adapter!!.itemCount == 3 }
    }

    @Test
    fun aNewTopicAndAReplyAppear() {
        val list = topics("alice")
        post(list, "Cube etiquette", "Do you offer early doubles?")
        // Pausing and resuming reloads the list, which is how the new topic is fetched.
        getInstrumentation().run { callActivityOnPause(list); callActivityOnResume(list) }
        Live.await("the new topic first") { texts(rows(list)).firstOrNull() == "Cube etiquette" }
        // Child 1 is the first topic row, the one just created.
        rows(list).getChildAt(1).performClick()
        val replies = Live.start(shadowOf(list).nextStartedActivity)
        // A new topic's reply list holds only its own opening post.
        Live.await("the topic's own post") { rows(replies).adapter!!.itemCount == 1 && rows(replies).childCount == 1 }
        post(replies, "Re: Cube etiquette", "Only with a strong threat.")
        getInstrumentation().run { callActivityOnPause(replies); callActivityOnResume(replies) }
        Live.await("the reply") { rows(replies).adapter!!.itemCount == 2 }
    }

    @Test
    fun anEmptyTitleOrMessageIsRefused() {
        val list = topics("bob")
        list.findViewById<View>(R.id.createButton).performClick()
        val form = Live.start(shadowOf(list).nextStartedActivity)
        fun refused(what: String, title: String, message: String) {
            form.findViewById<EditText>(R.id.titleET).setText(title)
            form.findViewById<EditText>(R.id.messageET).setText(message)
            form.findViewById<View>(R.id.createButton).performClick()
            // The check compares the exact dialog text, so it must stay as the screen writes it.
            Live.await("the refusal") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text == "Please, enter the $what for you topic" }
            // Dismissed so the second refusal waits for a new dialog.
            ShadowDialog.getLatestDialog().dismiss()
        }
        refused("title", "", "No title here")
        refused("message", "No message", "")
        // After two refusals the form stays open.
        assertTrue(!form.isFinishing)
    }
}
