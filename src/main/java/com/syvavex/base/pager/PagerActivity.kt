/*
 * Shows the pager screen. It reads message and challenge lists from the launching intent and lists
 * them through Adapter. Tapping a challenge row opens its ladder challenge chat. Closing the
 * screen goes back to the main hall and finishes this activity.
 */
package com.syvavex.base.pager

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.ladder.presentation.activities.challengeChat.LadderChallengeChatActivity
import com.syvavex.base.support.ContactUsActivity

class PagerActivity : BaseActivity() {

	private var messages: List<PagerMessage>? = null
	private var challenges: List<Challenge>? = null
	private var adapter: Adapter? = null
	private var listView: ListView? = null
	private var titleView: TextView? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Both extras are cast to non-null lists, so a missing extra throws here before the layout
		// is set.
		messages = intent.getSerializableExtra(INTENT_PARAM_MESSAGES) as List<PagerMessage>
		challenges = intent.getSerializableExtra(INTENT_PARAM_CHALLENGES) as List<Challenge>
		setContentView(R.layout.pager_activity)
		titleView = findViewById<View>(R.id.titleView) as TextView
		listView = findViewById<View>(R.id.listView) as ListView
		// The plural title is used only when there is more than one message; challenges do not
		// affect it.
		if (messages != null && (messages?.size ?: 0) > 1) {
			titleView?.setText(R.string.pager_title_multiple)
		} else {
			titleView?.setText(R.string.pager_title)
		}
		adapter = Adapter(this, messages, challenges)
		listView?.setAdapter(adapter)
		// Only Challenge items react to a click. The challenge id string is parsed to Long, and a
		// null id becomes 0. A non-numeric id makes toLong throw NumberFormatException.
		listView?.setOnItemClickListener(object : AdapterView.OnItemClickListener {
			override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
				val item: Any? = adapter?.getItem(position)
				if (item is Challenge) {
					LadderChallengeChatActivity.newInstance(view.context, item.challengeID?.toLong() ?: 0)
				}
			}
		})
	}

	fun showContactUs(v: View) {
		val intent = Intent(this, ContactUsActivity::class.java)
		startActivity(intent)
	}

	/**
	 * Starts the main hall before finishing, so leaving this screen never falls back to whatever
	 * was below it.
	 */
	fun close(v: View) {
		navigator.startMainHallActivity(false)
		finish()
	}

	/**
	 * Marks this screen as requiring an authorized user.
	 */
	override fun isAuthorizationRequires(): Boolean = true

	companion object {
		const val INTENT_PARAM_MESSAGES = "messages"
		const val INTENT_PARAM_CHALLENGES = "challenges"
	}

}
