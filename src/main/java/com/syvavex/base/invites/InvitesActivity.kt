/*
 * Shows pending table invites live: while the screen is resumed it collects the invite list from
 * the TCP client's InviteModule and rebuilds one row per table, whose buttons accept or reject
 * through the same module. A successful accept closes the screen.
 */
package com.syvavex.base.invites

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.model.BaseTable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Lists the pending invites, each with accept and decline.
 */
class InvitesActivity : BaseActivity() {
    /**
     * Read once when the activity is built; if there is no TCP client it stays null, every call
     * below becomes a no-op and the list is never filled.
     */
    private val dataProvider = connectManager.tcpClient?.dataProvider
    private val scope = CoroutineScope(Dispatchers.Main)
    private var invitesJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.invites_activity)
    }

    override fun onResume() {
        super.onResume()
        // Collecting only from resume to pause keeps view updates off a paused screen; each resume
        // starts a new collection.
        invitesJob = scope.launch { dataProvider?.inviteModule?.invitationsObserver?.collect { showInvites(it) } }
    }

    override fun onPause() {
        super.onPause()
        invitesJob?.cancel()
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    private fun showInvites(invites: List<BaseTable>) {
        val list = findViewById<LinearLayout>(R.id.invitesList)
        // Each emission rebuilds the rows from scratch.
        list.removeAllViews()
        findViewById<View>(R.id.noInvites).visibility = if (invites.isEmpty()) View.VISIBLE else View.GONE
        for (table in invites) {
            val row = layoutInflater.inflate(R.layout.invites_item, list, false)
            val owner = dataProvider?.getPlayer(table.owner)?.name
            // Null parts are dropped: an unknown owner or an empty ticket string leaves that part
            // out. For example, table 7 with match text M and ticket string 5 gives the invited
            // text with 7, then M, then 5 and the tickets word, joined by commas.
            row.findViewById<TextView>(R.id.inviteText).text = listOfNotNull(
                "${getString(R.string.chat_you_are_invited)} ${table.tableNumber}", owner, table.matchString,
                table.ticketString.takeIf { it.isNotEmpty() }?.let { "$it ${getString(R.string.tickets)}" }
            ).joinToString(", ")
            row.findViewById<View>(R.id.acceptButton).setOnClickListener {
                // The screen closes only when acceptInvite reports true.
                if (dataProvider?.inviteModule?.acceptInvite(this, table.tid, false) == true) finish()
            }
            row.findViewById<View>(R.id.declineButton).setOnClickListener { dataProvider?.inviteModule?.rejectInvite(table) }
            list.addView(row)
        }
    }

    override fun isAuthorizationRequires() = true
}
