/*
 * Binds one topic row: the title, a creator line coloured and tagged by priority, and the reply
 * count with the last post time. Tapping the row opens that thread's replies.
 */
package com.syvavex.base.forum.ui.topicList.recycler

import android.text.Html
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvavex.base.R
import com.syvavex.base.data.model.TopicListItem
import com.syvavex.base.forum.ui.replyList.ReplyListActivity

class TopicListItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun setData(topicListItem: TopicListItem) {

        itemView.findViewById<TextView>(R.id.topic_title).let {
            it.text = topicListItem.topic
        }

        // Defaults give black text and no tag. D, M and V each set a tag and a hex colour. U
        // leaves no tag and an empty colour, so the attribute reads just '#'. Any other priority
        // keeps the defaults.
        var color = "000000"
        var nt = ""
        when(topicListItem.priority){
            "D" ->{
                nt = "(TD)"
                color = "3cb371"
            }
            "M" ->{
                nt = "(moderator)"
                color = "ff0000"
            }
            "U" ->{
                color = ""
            }
            "V" ->{
                nt = "(VIP)"
                color = "0000ff"
            }
        }

        itemView.findViewById<TextView>(R.id.topic_issuer_and_time).let {
            // For example, priority "M" with creator X produces "Posted by <b><font
            // color='#ff0000'> X (moderator)</font></b> at " followed by the creation time.
            it.text = Html.fromHtml("Posted by <b><font color='#${color}'> " + topicListItem.creator + " $nt</font></b> at " + topicListItem.creationTime)
        }

        itemView.findViewById<TextView>(R.id.topic_replies_and_last_time).let {
            it.text = topicListItem.repliesCount.toString() + " replies, last at " + topicListItem.lastPostTime
        }

        // The listener is replaced on each bind, so a recycled row opens the thread it currently
        // shows.
        itemView.setOnClickListener{
            val context = itemView.context

            ReplyListActivity.newInstance(context, topicListItem.threadID)
        }
    }
}
