/*
 * Renders one chat line either as a right-hand bubble for the current player's own messages or as
 * a left-hand bubble for everyone else. bind picks the side by comparing the sender's pid with the
 * current player's pid, switches which bubble is visible, and passes that bubble to fillingMessage
 * for the author name, icon and text. Each bind also replaces the click listener on that bubble so
 * it reports this line's text.
 */
package com.syvavex.base.chat

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import com.syvavex.base.model.ChatLineModel

class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Looked up once, when the holder is created. If the client or the provider is absent this
     * stays null, and a line then counts as own only if senderPid is also null.
     */
    private val dataProvider =
        BaseApplication.getInstance().connectManager.tcpClient?.dataProvider

    fun bind(message: ChatLineModel, callback: ((String) -> Unit)) {
        val isMe = message.senderPid == dataProvider?.currentPlayer?.pid

        // Both visibilities are set on every bind because recycled holders keep the state left by
        // the previous line.
        if (isMe) {
            itemView.findViewById<View>(R.id.leftMessage).visibility = View.GONE
            itemView.findViewById<View>(R.id.rightMessage).visibility = View.VISIBLE
            fillingMessage(itemView.findViewById(R.id.rightMessage), message, "You")
            itemView.findViewById<View>(R.id.rightMessage)
                .setOnClickListener(RightMessageClickListener(callback, message))
        } else {
            itemView.findViewById<View>(R.id.leftMessage).visibility = View.VISIBLE
            itemView.findViewById<View>(R.id.rightMessage).visibility = View.GONE
            fillingMessage(itemView.findViewById(R.id.leftMessage), message)
            itemView.findViewById<View>(R.id.leftMessage)
                .setOnClickListener(LeftMessageClickListener(callback, message))
        }
    }

    private fun fillingMessage(view: View, message: ChatLineModel, playerName: String? = null) {
        val iconThem = AppCompatResources.getDrawable(itemView.context, R.drawable.ic_message_them)
        val iconAdmin = AppCompatResources.getDrawable(itemView.context, R.drawable.ic_message_admin)

        // A null or empty name hides the author label and shows the admin icon. The icon always
        // goes on the left bubble's ImageView, whichever bubble is being filled.
        if (message.name != null && message.name.isNotEmpty()) {
            itemView.findViewById<View>(R.id.leftMessage).findViewById<ImageView>(R.id.imageView)
                .setBackgroundDrawable(iconThem)
            view.findViewById<TextView>(R.id.authorName).apply {
                this.visibility = View.VISIBLE
                // Own messages pass "You", which replaces the sender's name.
                if (playerName != null) {
                    this.text = playerName
                } else {
                    this.text = message.name
                }
            }
        } else {
            view.findViewById<TextView>(R.id.authorName).visibility = View.GONE
            itemView.findViewById<View>(R.id.leftMessage).findViewById<ImageView>(R.id.imageView)
                .setBackgroundDrawable(iconAdmin)
        }

        view.findViewById<TextView>(R.id.text).apply {
            // trimIndent removes the indentation common to all lines and drops a blank first or
            // last line.
            this.text = message.text.trimIndent()
        }
    }
}
