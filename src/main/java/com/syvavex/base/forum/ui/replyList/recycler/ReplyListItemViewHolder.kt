/*
 * Fills one reply row with the subject, an HTML "Reply by" line and the reply body shown in a
 * WebView. The priority code sets the color string and the bracketed tag given to the poster's
 * name. M, V and D each set their own pair, U clears both, and any other code keeps the default
 * color with no tag. The message is cleaned in the same way as the topic header's.
 */
package com.syvavex.base.forum.ui.replyList.recycler

import android.text.Html
import android.view.View
import android.webkit.WebView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.R
import com.syvavex.base.data.model.ReplyListItem

class ReplyListItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun setData(replyListItem: ReplyListItem) {
        with(replyListItem) {
            val subjectView = itemView.findViewById<TextView>(R.id.reply_title)
            // The subject is set as plain text, while the issuer line and body are rendered as
            // HTML.
            subjectView.text = subject
            var userColor = "000000"
            var addedTag = ""
            // There is no else branch, so an unknown or empty code keeps "000000" and no tag.
            when (this.priority) {
                "M" -> {
                    userColor = "ff0000"
                    addedTag = "(moderator)"
                }
                "V" -> {
                    userColor = "0000ff"
                    addedTag = "(VIP)"
                }
                "D" -> {
                    userColor = "3cb371"
                    addedTag = "(TD)"
                }
                "U" -> {
                    // Clearing the color leaves the markup with an empty value after the '#'.
                    userColor = ""
                    addedTag = ""
                }
            }
            val issuerView = itemView.findViewById<TextView>(R.id.reply_issuer_and_time)
            // With poster "sam", priority "M" and time "09:30", the markup is "Reply by <b><font
            // color='#ff0000'> sam (moderator)</font></b> at 09:30".
            issuerView.text = Html.fromHtml(
                "Reply by <b><font color='#" + userColor +
                        "'> " + poster + " " + addedTag + "</font></b> at " + postTime
            )

            val messageView = itemView.findViewById<WebView>(R.id.reply_message)
            var msg: String = message
            // Turn line breaks into HTML and map stray Windows-1252 control characters to their glyphs
            msg = msg.replace("\r\n", "<br>").replace("\n", "<br>").replace("\u0085", "...")
                .replace("\u0092", "'")
            // Loaded with no base URL and no history URL, as HTML decoded as UTF-8.
            messageView.loadDataWithBaseURL(null, msg, "text/html", "UTF-8", null)
        }
    }

}
