/*
 * Shows a paged list of forum topics in a RecyclerView to an authorized user. onResume requests
 * offset "0" and replaces the adapter's list. Scrolling to the bottom and coming to rest calls
 * loadMore, which raises pageInx and requests offset pageInx * 20, appending what comes back. Both
 * paths run on a main-dispatcher scope that onDestroy cancels, show the progress bar while a
 * request is pending, and pass results through applyWithAdapter, which also reveals the create
 * button when cantpost is "none".
 */
package com.syvavex.base.forum.ui.topicList

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.data.model.TopicList
import com.syvavex.base.forum.presentation.TopicPresenter
import com.syvavex.base.forum.ui.ForumCreateActivity
import com.syvavex.base.forum.ui.topicList.recycler.TopicListAdapter
import com.zenberel.utils.ButtonPlus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.LinkedList

class TopicListActivity : BaseActivity() {
    /**
     * Page counter: onResume sets it back to 0 when the first page arrives, and loadMore raises it
     * before each further request.
     */
    var pageInx:Int = 0
    /**
     * Runs on the main dispatcher so the presenter callbacks can touch views directly; onDestroy
     * cancels it.
     */
    val scope = CoroutineScope(Dispatchers.Main)
    internal val presenter = TopicPresenter()
    /**
     * Built with this activity as its inflation context; onCreate attaches it to the RecyclerView.
     */
    private var adapter = TopicListAdapter(this)

    override fun isAuthorizationRequires() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_topic_list)

        val contentView = findViewById<RecyclerView>(R.id.content).apply {
            layoutManager = LinearLayoutManager(this@TopicListActivity, RecyclerView.VERTICAL, false)
            adapter = this@TopicListActivity.adapter
        }
        contentView.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // canScrollVertically(1) is false only when the list can go no further down. Also
                // requiring SCROLL_STATE_IDLE fires one load when scrolling settles at the bottom,
                // rather than one for each scroll state change.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    loadMore()
                }
            }
        })

        initControls(this)
    }

    fun loadMore() {
        scope.launch {
            // The counter rises before the offset is computed, so the first loadMore after a
            // reload asks for offset 20 and the second for 40.
            pageInx++
            val iS = pageInx * 20
            findViewById<View>(R.id.gcProgressBar).visibility = View.VISIBLE
            presenter.getTopicList(iS.toString()) { result, errorHandler ->
                applyWithAdapter(result)
                findViewById<View>(R.id.gcProgressBar).visibility = View.GONE
            }
        }
    }

    override fun onResume() {
        super.onResume()

        //get topic list
        scope.launch {
            findViewById<View>(R.id.gcProgressBar).visibility = View.VISIBLE
            // Offset "0" reloads the first page: the list and the page counter start over.
            presenter.getTopicList("0") { result, errorHandler ->
                pageInx = 0
                adapter.topicList = LinkedList()
                applyWithAdapter(result)
                findViewById<View>(R.id.gcProgressBar).visibility = View.GONE
            }
        }
    }

    /**
     * A null result, or a null field in it, leaves that part of the adapter unchanged. Threads are
     * appended, never replaced, so a reload must clear the list first, as onResume does. The
     * create button is only ever made visible here, never hidden.
     */
    internal fun applyWithAdapter(topicList:TopicList?){
        topicList?.cantpost?.let {
            adapter.cantPost = it
        }
        topicList?.threads?.let {
            adapter.updateList(it.toMutableList())
        }
        if(adapter.cantPost.equals("none")){
            findViewById<ButtonPlus>(R.id.createButton).visibility = View.VISIBLE
        }
    }

    fun initControls(context: Context) {
        findViewById<ButtonPlus>(R.id.backButton).setOnClickListener{
            finish()
        }
        // Passes null and "topic" to the create screen.
        findViewById<ButtonPlus>(R.id.createButton).setOnClickListener{
            //open the create activity for a new topic
            ForumCreateActivity.newInstance(this, null, "topic")
        }
        findViewById<TextView>(R.id.forumTitle).let {
            val formatString = context.getString(R.string.game_name)
            // The title is the game_name string followed by "-Forum".
            it.text = "$formatString-Forum"
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        scope.cancel()
    }

    companion object {
        /**
         * Starts the activity itself instead of returning an instance.
         */
        fun newInstance(context: Context) {
            val intent = Intent(context, TopicListActivity::class.java)
            context.startActivity(intent)
        }
    }
}
