/*
 * Binds the players table's footer row: on each bind it looks up footerText and shows a fixed
 * prize sentence followed by the given message.
 */
package com.syvavex.base.ladder.presentation.activities.main.ladderhalladapter.ladderholder

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.R

class FooterTableHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind(footerMsg: String) {
        val footerText = itemView.findViewById<TextView>(R.id.footerText)
        footerText.text = "Top 10 players receive monthly Ticket prizes $footerMsg"
    }
}
