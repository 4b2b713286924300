/*
 * Forwards the clicked chat line's text to the supplied callback; MessageViewHolder attaches it to
 * right-hand bubbles.
 */
package com.syvavex.base.chat

import android.view.View
import com.syvavex.base.model.ChatLineModel

class RightMessageClickListener(
    private val callback: (String) -> Unit,
    private val message: ChatLineModel
) : View.OnClickListener {
    override fun onClick(view: View?) {
        callback(message.text)
    }
}
