/*
 * Binds a Header list item by writing its caption into the row's caption TextView.
 */
package com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.viewHolders

import android.view.View
import android.widget.TextView
import com.syvavex.base.R
import com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.model.Header
import com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.model.Item

class HeaderViewHolder(view: View) : LadderPlayerInfoViewHolder(view) {

    override fun setData(item: Item) {
        // The cast throws ClassCastException if the adapter passes any other Item subtype.
        val it = item as Header
        val caption = view.findViewById<TextView>(R.id.caption)
        caption.text = it.caption
    }
}
