/*
 * Caches a row's userNameCol1 text view once per holder, so bind only writes the header string.
 */
package com.syvavex.base.ladder.presentation.activities.standings

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvavex.base.R

class StandingsViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

    var tableName: TextView? = null
    init {

        tableName = itemView.findViewById(R.id.userNameCol1)

    }

    fun bind(headerText: String){
        // Throws if the row layout had no userNameCol1 view.
        tableName!!.text = headerText
    }


}
