/*
 * Feeds a ListView with pager messages followed by challenges. Each section gets a header row only
 * when both lists are non-empty. getItem maps a flat position onto either list and returns null
 * for header rows. getItemViewType and getView both rely on that null to tell a header from a
 * cell. Only challenge rows are enabled, so only they respond to clicks.
 */
package com.syvavex.base.pager

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.syvavex.base.R

class Adapter(private val context: Context, messages: List<PagerMessage>?, challenges: List<Challenge>?) : BaseAdapter() {

    /**
     * Callers must pass ArrayList instances that are not null; the casts throw otherwise.
     */
    private val messages: ArrayList<PagerMessage> = messages as ArrayList<PagerMessage>
    private val challenges: List<Challenge> = challenges as ArrayList<Challenge>

    /**
     * With a single non-empty list, no headers are added, so that list's items start at position
     * 0.
     */
    private fun showHeaders(): Boolean {
        return messages.size > 0 && challenges.isNotEmpty()
    }

    /**
     * With 2 messages and 3 challenges, headers are shown: 2 + 1 + 3 + 1 = 7 rows. With 0 messages
     * and 3 challenges, the count is just 3.
     */
    override fun getCount(): Int {
        var count = 0
        if (showHeaders()) {
            count = if (messages.size > 0) {
                count + messages.size + 1
            } else {
                count
            }
            count = if (challenges.isNotEmpty()) {
                count + challenges.size + 1
            } else {
                count
            }
        } else {
            count += messages.size
            count += challenges.size
        }
        return count
    }

    /**
     * Walks the sections in order, subtracting one slot for each header and then the section size.
     * With 2 messages and 3 challenges, position 0 becomes -1 and returns null (message header).
     * Position 3 becomes 2, then 0 after the messages, then -1 after the challenge header, so it
     * also returns null (challenge header). Position 4 returns challenges[0]. Positions past the
     * end also return null.
     */
    override fun getItem(position: Int): Any? {
        var rPos = position
        if (messages.size > 0) {
            if (showHeaders())
                rPos--
            if (rPos >= 0 && rPos < messages.size) {
                return messages[rPos]
            }
            rPos -= messages.size
        }
        if (challenges.isNotEmpty()) {
            if (showHeaders())
                rPos--
            if (rPos >= 0 && rPos < challenges.size) {
                return challenges[rPos]
            }
            rPos -= challenges.size
        }

        return null
    }

    override fun getItemId(position: Int): Long {
        return 0L
    }

    /**
     * Must match the four VIEW_TYPE constants so ListView can recycle each kind of row separately.
     */
    override fun getViewTypeCount(): Int {
        return 4
    }

    override fun getItemViewType(position: Int): Int {
        var viewType = VIEW_TYPE_MESSAGE_HEADER

        val item = getItem(position)

        // A null item at position 0 is the message header when messages exist; any other null is
        // treated as the challenge header.
        if (item == null) {
            viewType = if (messages.size > 0 && position == 0) {
                VIEW_TYPE_MESSAGE_HEADER
            } else {
                VIEW_TYPE_CHALLENGE_HEADER
            }
        } else if (item is PagerMessage) {
            viewType = VIEW_TYPE_MESSAGE_CELL
        } else if (item is Challenge) {
            viewType = VIEW_TYPE_CHALLENGE_CELL
        } else {
            throw RuntimeException("Position $position messages: ${messages.size} challenges: ${challenges.size}")
        }

        return viewType
    }

    /**
     * Reuses convertView only when it already has the right widget class. Otherwise it inflates a
     * new one, so recycled rows never bind to the wrong kind of cell.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        when (getItemViewType(position)) {
            VIEW_TYPE_MESSAGE_HEADER -> {
                view = convertView as? TextView
                if (view == null) {
                    view = LayoutInflater.from(context).inflate(R.layout.message_header, parent, false) as TextView
                }
                view.setText(R.string.pager_messages_section_header)

            }
            VIEW_TYPE_MESSAGE_CELL -> {
                var cell = view as? PagerMessageCell
                if (cell == null) {
                    cell = LayoutInflater.from(context).inflate(R.layout.pager_message_cell, parent, false) as PagerMessageCell
                    view = cell
                }
                val item = getItem(position)
                cell.setMessage(item as PagerMessage)
            }
            VIEW_TYPE_CHALLENGE_HEADER -> {
                view = convertView as? TextView
                if (view == null) {
                    view = LayoutInflater.from(context).inflate(R.layout.message_header, parent, false) as TextView
                }
                view.setText(R.string.pager_challenges_section_header)
            }
            VIEW_TYPE_CHALLENGE_CELL -> {
                var cell = view as? ChallengeCell
                if (cell == null) {
                    cell = LayoutInflater.from(context).inflate(R.layout.challenge_cell, parent, false) as ChallengeCell
                    view = cell
                }
                val item = getItem(position)
                cell.challenge = item as Challenge
            }
            else -> {
                throw RuntimeException("Position $position messages: ${messages.size} challenges: ${challenges.size}")
            }
        }
        return view!!
    }

    /**
     * Headers (null) and message rows are disabled; only challenge rows can be tapped.
     */
    override fun isEnabled(position: Int): Boolean {
        val item = getItem(position)
        return item is Challenge
    }

    /**
     * Returning false makes ListView consult isEnabled for each row.
     */
    override fun areAllItemsEnabled(): Boolean {
        return false
    }

    companion object {
        private const val VIEW_TYPE_MESSAGE_HEADER = 0
        private const val VIEW_TYPE_MESSAGE_CELL = 1
        private const val VIEW_TYPE_CHALLENGE_HEADER = 2
        private const val VIEW_TYPE_CHALLENGE_CELL = 3
    }
}
