/*
 * Feeds a list of ChatLineModel items to MessageViewHolder and picks the short or long item layout
 * from isShort. Every bound holder gets the same callback, which its bubbles call with the message
 * text when clicked.
 */
package com.syvavex.base.chat

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syvavex.base.R
import com.syvavex.base.misc.extensions.getScreenWidth
import com.syvavex.base.model.ChatLineModel

class MessageRecyclerAdapter(
    private var messageList: List<ChatLineModel>,
    private val isShort: Boolean,
    private val callback: (String) -> Unit
) : RecyclerView.Adapter<MessageViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {

        val holder: MessageViewHolder

        // In the short layout both bubbles are sized to a third of the screen width; for example,
        // a 1080 px screen gives 360 px each, and integer division drops any remainder.
        if (isShort) {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.message_list_item_short, parent, false)
            // Setting the width of Left/Right message to 1/3 screen
            itemView.findViewById<View>(R.id.leftMessage).layoutParams.width =
                itemView.context.getScreenWidth() / 3
            itemView.findViewById<View>(R.id.rightMessage).layoutParams.width =
                itemView.context.getScreenWidth() / 3
            holder = MessageViewHolder(itemView)
        } else {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.message_list_item_long, parent, false)
            holder = MessageViewHolder(itemView)
        }

        return holder
    }

    override fun getItemCount(): Int {
        return messageList.size
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        holder.bind(messageList[position], callback)
    }
}
