/*
 * Feeds the topic list to a RecyclerView with a fixed header row at position 0 and one row per
 * topic after it, so adapter position p shows topicList[p - 1]. Assigning either property redraws
 * the whole list, and updateList appends and then redraws.
 */
package com.syvavex.base.forum.ui.topicList.recycler

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syvavex.base.R
import com.syvavex.base.data.model.TopicListItem
import java.util.LinkedList

class TopicListAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Read by the activity to decide whether the create button is shown. Setting it redraws every
     * row, although binding here never reads it.
     */
    var cantPost: String? = "No"
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var topicList: MutableList<TopicListItem> = LinkedList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            HEADER_ITEM -> TopicListHeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.view_holder_topics_header_item, parent, false))
            else -> TopicListItemViewHolder(LayoutInflater.from(context).inflate(R.layout.view_holder_topics_list_item, parent, false))
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) HEADER_ITEM else ITEM
    }

    override fun getItemCount(): Int {
        // The extra one is the header row, so an empty list still reports a count of 1.
        return topicList.size + 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The header binds no data. Position 3, for example, shows topicList[2].
        if(position > 0){
            val item = topicList[position - 1]
            (holder as TopicListItemViewHolder).setData(item)
        }
    }

    fun updateList(datas: List<TopicListItem>?) {
        // A null argument leaves the list untouched, while an empty list still triggers a redraw.
        datas ?: return

        topicList.addAll(datas)
        notifyDataSetChanged()
    }

    private companion object {
        const val HEADER_ITEM = 0
        const val ITEM = 1
    }
}
