/*
 * Feeds a RecyclerView with player search results, inflating each row from
 * view_holder_ladder_search and filling it through LadderSearchPlayerViewHolder.setData with the
 * player at that position.
 */
package com.syvavex.base.ladder.presentation.activities.search.recycler

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syvavex.base.R
import com.syvavex.base.data.model.search.SearchPlayer

class LadderSearchAdapter(private val context: Context) :
    RecyclerView.Adapter<LadderSearchPlayerViewHolder>() {

    /**
     * Assigning a new list, or null, redraws every row at once, and a null list counts as zero
     * items.
     */
    var players: List<SearchPlayer>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LadderSearchPlayerViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.view_holder_ladder_search, parent, false)
        return LadderSearchPlayerViewHolder(view)
    }

    override fun getItemCount(): Int {
        return players?.size ?: 0
    }

    override fun onBindViewHolder(holder: LadderSearchPlayerViewHolder, position: Int) {
        // The non-null assertion holds because getItemCount reports zero while players is null, so
        // no row is bound then.
        holder.setData(players!![position])
    }
}
