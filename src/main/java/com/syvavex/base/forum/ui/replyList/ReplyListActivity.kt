/*
 * Shows one forum topic and its replies to a signed-in user. newInstance puts the topic id into
 * the Intent. onResume asks TopicPresenter for the reply list, and its callback copies the thread,
 * the posting flag and the posts into ReplyListAdapter, which redraws on each assignment. This
 * screen only ever makes the create button visible, and only when the returned flag equals "none".
 * A click on it opens ForumCreateActivity for the same topic id.
 */
package com.syvavex.base.forum.ui.replyList

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.forum.presentation.TopicPresenter
import com.syvavex.base.forum.ui.ForumCreateActivity
import com.syvavex.base.forum.ui.replyList.recycler.ReplyListAdapter
import com.zenberel.utils.ButtonPlus

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ReplyListActivity : BaseActivity() {

    override fun isAuthorizationRequires() = true

    private val presenter = TopicPresenter()

    /**
     * Built when the activity is constructed, with the activity as its context; onCreate attaches
     * it to the RecyclerView and onResume fills it.
     */
    var adapter: ReplyListAdapter = ReplyListAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reply_list)
        findViewById<RecyclerView>(R.id.content).apply {
            layoutManager = LinearLayoutManager(this@ReplyListActivity, RecyclerView.VERTICAL, false)
            // The qualified name is needed because inside apply a bare adapter would mean the
            // RecyclerView's own property.
            adapter = this@ReplyListActivity.adapter
        }
        // Must follow setContentView, since initControls looks up views in that layout.
        initControls(this)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so each return to this screen reloads the topic and its replies.
        CoroutineScope(Dispatchers.Main).launch {
            findViewById<View>(R.id.gcProgressBar).visibility = View.VISIBLE
            // A missing extra becomes an empty id, which is still passed to the presenter.
            val topicId = intent.getStringExtra(TOPIC_ID_ARG) ?: ""
            presenter.getReplyList(topicId) { replyList, error ->
                replyList?.thread?.let { adapter.topic = it }
                replyList?.cantpost?.let { adapter.cantPost = it }
                replyList?.posts?.let { adapter.replyList = it.toMutableList() }
                // equals on a nullable String returns false for null, so null or the default "No"
                // leaves the button as it was.
                if (adapter.cantPost.equals("none")) {
                    findViewById<ButtonPlus>(R.id.createButton).visibility = View.VISIBLE
                }
                // Hidden in the callback whatever the result, so the spinner stops after a failure
                // too.
                findViewById<View>(R.id.gcProgressBar).visibility = View.GONE
            }
        }
    }

    fun initControls(context: Context) {
        findViewById<ButtonPlus>(R.id.backButton).setOnClickListener {
            finish()
        }
        findViewById<ButtonPlus>(R.id.createButton).setOnClickListener {
            // Passes the raw extra, which may be null, together with the mode string "reply".
            ForumCreateActivity.newInstance(this, intent.getStringExtra(TOPIC_ID_ARG), "reply")
        }
        findViewById<TextView>(R.id.forumTitle).apply {
            // For example, a game_name of "Chess" gives the title "Chess-Forum".
            text = context.getString(R.string.game_name) + "-Forum"
        }
    }

    companion object {
        private const val TOPIC_ID_ARG = "topic_id"

        /**
         * Starts this activity with the topic id as its only extra.
         */
        fun newInstance(context: Context, topicId: String) {
            with(Intent(context, ReplyListActivity::class.java)) {
                putExtra(TOPIC_ID_ARG, topicId)
                context.startActivity(this)
            }
        }
    }
}
