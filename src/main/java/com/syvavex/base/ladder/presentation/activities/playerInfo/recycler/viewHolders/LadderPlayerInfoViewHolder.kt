/*
 * Base holder for the player info grid: it exposes its view and that view's context, and each
 * subclass binds an Item in setData.
 */
package com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.viewHolders

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.model.Item

/** A holder of the player info grid; setData binds the row's item. */
abstract class LadderPlayerInfoViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
    val context: Context = view.context

    abstract fun setData(item: Item)
}
