/*
 * Date row holder whose setText looks up dateTimePickText on every call and writes the given
 * string into it.
 */
package com.syvavex.base.ladder.presentation.views.dateTimeSelect

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvavex.base.R

class DateTimeSelectViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun setText(text: String) {
        itemView.findViewById<TextView>(R.id.dateTimePickText).text = text
    }
}
