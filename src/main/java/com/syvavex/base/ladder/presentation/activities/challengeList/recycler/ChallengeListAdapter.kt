/*
 * Turns a list of challenge items into rows below a fixed header. Position 0 is always the header,
 * and positions 1..n map to challengeList[0..n-1]. getItemViewType chooses the layout,
 * onCreateViewHolder inflates it, and onBindViewHolder fills only the item rows.
 */
package com.syvavex.base.ladder.presentation.activities.challengeList.recycler

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syvavex.base.R
import com.syvavex.base.data.model.challenge.ChallengeListItem
import java.util.LinkedList

class ChallengeListAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Starts empty, so the list first shows only the header. Assigning a new list redraws every
     * row; changing the list in place does not.
     */
    var challengeList: List<ChallengeListItem> = LinkedList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Every view type other than HEADER_ITEM gets the item layout.
        val holder = if (viewType == HEADER_ITEM) {
            val view = LayoutInflater.from(context).inflate(
                R.layout.view_holder_ladder_challenges_header_item,
                parent,
                false
            )
            ChallengeListHeaderViewHolder(view)
        } else {
            val view = LayoutInflater.from(context).inflate(
                R.layout.view_holder_ladder_challenges_list_item,
                parent,
                false
            )
            ChallengeListItemViewHolder(view)
        }
        return holder

    }

    // One extra row for the header at position 0
    override fun getItemCount(): Int = challengeList.size + 1

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Header rows carry no data. Item rows are shifted by one, so position 3 binds
        // challengeList[2]. The cast holds because getItemViewType gives every non-zero position
        // the ITEM type.
        if (position != 0) {
            (holder as ChallengeListItemViewHolder).setData(challengeList[position - 1])
        }
    }

    override fun getItemViewType(position: Int) = if (position == 0) HEADER_ITEM else ITEM

    private companion object {
        const val HEADER_ITEM = 0
        const val ITEM = 1
    }
}
