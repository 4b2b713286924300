package com.syvavex.base.pager

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class PagerMessageCell : AppCompatTextView {
    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)

    /**
     * Shows the message time on the first line and its text below.
     */
    fun setMessage(message: PagerMessage) {
        text = "${message.formatTimestamp()}\n${message.text ?: ""}"
    }
}
