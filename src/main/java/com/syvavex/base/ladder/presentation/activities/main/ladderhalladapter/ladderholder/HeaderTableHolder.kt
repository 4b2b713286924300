/*
 * Binds a section header row by setting text on userNameCol1, which is looked up once per holder;
 * bind throws if that view is missing.
 */
package com.syvavex.base.ladder.presentation.activities.main.ladderhalladapter.ladderholder

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.R

class HeaderTableHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var tableName: TextView? = itemView.findViewById(R.id.userNameCol1)

    fun bind(headerText: String) {
        this.tableName!!.text = headerText
    }
}
