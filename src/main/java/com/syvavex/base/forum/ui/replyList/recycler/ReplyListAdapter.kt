/*
 * Backs a vertical list in which row 0 is the topic header and rows 1 to n are replies.
 * ReplyListActivity sets three properties, and each setter calls notifyDataSetChanged, so one load
 * can rebind the whole list up to three times. getItemViewType picks the row type from the
 * position alone. onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the
 * holder back to that type.
 */
package com.syvavex.base.forum.ui.replyList.recycler

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.R
import com.syvavex.base.data.model.ReplyListItem
import com.syvavex.base.data.model.TopicListItem

import java.util.LinkedList

class ReplyListAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private companion object {
        /**
         * View-type ids for the header and reply rows.
         */
        const val HEADER_ITEM = 0
        const val ITEM = 1
    }

    var topic: TopicListItem? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Starts empty, so until replies arrive the list shows just the header row.
     */
    var replyList: List<ReplyListItem> = LinkedList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * The adapter never reads this itself; the activity compares it with "none", and assigning it
     * still triggers a full rebind.
     */
    var cantPost: String? = "No"
        set(value) {
            field = value
            notifyDataSetChanged()
        }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == HEADER_ITEM) {
            ReplyListHeaderViewHolder(
                LayoutInflater.from(context).inflate(
                    R.layout.view_holder_replies_header_item,
                    parent,
                    false
                )
            )
        } else {
            ReplyListItemViewHolder(
                LayoutInflater.from(context).inflate(R.layout.view_holder_replies_list_item, parent, false)
            )
        }

    // One extra row for the topic header
    override fun getItemCount() = replyList.size + 1

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position == 0) {
            // While topic is null, the header row is left unbound and shows the layout's own
            // content.
            topic?.let {
                (holder as ReplyListHeaderViewHolder).setData(it)
            }
        } else if (position > 0) {
            (holder as ReplyListItemViewHolder).setData(replyList[position - 1])
        }
    }

    override fun getItemViewType(position: Int) = if (position == 0) HEADER_ITEM else ITEM
}
