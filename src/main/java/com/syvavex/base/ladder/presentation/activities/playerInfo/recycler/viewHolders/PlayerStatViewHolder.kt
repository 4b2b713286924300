/*
 * Binds a StatisticsItem row. It sets the caption and value text and hides the progress bar once a
 * value exists. Background and click handling depend on isClickable, and both branches set a
 * background, replacing whatever an earlier binding left.
 */
package com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.viewHolders

import android.util.TypedValue
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.syvavex.base.R
import com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.model.Item
import com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.model.StatisticsItem

class PlayerStatViewHolder(view: View) : LadderPlayerInfoViewHolder(view) {

    override fun setData(item: Item) {
        val it = item as StatisticsItem
        setData(it)
    }

    private fun setData(it: StatisticsItem) {
        val titleText = view.findViewById<TextView>(R.id.titleText)
        titleText.text = it.caption
        // A non-null value means there is something to show, so the spinner is removed; with null
        // its visibility is left untouched.
        if (it.value != null) {
            val progress = view.findViewById<ProgressBar>(R.id.valueProgress)
            progress.visibility = View.GONE
        }
        val valueText = view.findViewById<TextView>(R.id.valueText)
        // A missing value may arrive as the literal string "null"
        valueText.text = if(it.value == "null") {
            "-"
        } else {
            it.value
        }
        // Clickable rows get the clickable background, and a tap passes the whole item to its
        // onClickListener, which must be set whenever isClickable is true.
        if (it.isClickable) {
            view.setBackgroundResource(R.drawable.info_item_clickable_background)
            view.setOnClickListener { _ ->
                (it.onClickListener!!)(it)
            }
        } else {

            // resolveAttribute with resolveRefs true fills typedValue.data with the theme's
            // ladderTableRowBackground value, which is then applied as a plain colour.
            val typedValue = TypedValue()
            val theme = context.theme
            theme.resolveAttribute(R.attr.ladderTableRowBackground, typedValue, true)
            view.setBackgroundColor(typedValue.data)
        }
    }
}
