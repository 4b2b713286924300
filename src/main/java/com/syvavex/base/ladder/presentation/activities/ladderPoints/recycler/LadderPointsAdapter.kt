/*
 * Feeds a RecyclerView with a fixed layout: position 0 is the total points header, position 1 is
 * the table header, and every later position is one statement entry. getItemViewType maps a
 * position to one of three type constants, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder dispatches by holder class. The table header row receives no data.
 */
package com.syvavex.base.ladder.presentation.activities.ladderPoints.recycler

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syvavex.base.R
import com.syvavex.base.data.model.points.LadderPoints
import com.syvavex.base.ladder.presentation.activities.ladderPoints.recycler.viewHolders.LadderPointsHeaderViewHolder
import com.syvavex.base.ladder.presentation.activities.ladderPoints.recycler.viewHolders.LadderPointsPointItemViewHolder
import com.syvavex.base.ladder.presentation.activities.ladderPoints.recycler.viewHolders.LadderPointsTopViewHolder

class LadderPointsAdapter(private var ladderPoints: LadderPoints,
                          private var context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Any view type other than the three constants throws, but getItemViewType only ever returns
     * those three.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        return when (viewType) {
            HEADER_ITEM -> LadderPointsTopViewHolder(inflater.inflate(R.layout.view_holder_ladder_points_header, parent, false))
            TABLE_HEADER_ITEM -> LadderPointsHeaderViewHolder(inflater.inflate(R.layout.view_holder_ladder_points_table_header, parent, false))
            TABLE_ITEM_ITEM -> LadderPointsPointItemViewHolder(inflater.inflate(R.layout.view_holder_ladder_points_table_row, parent, false))
            else -> throw RuntimeException("Unknown View Holder type")
        }
    }

    // Two leading rows: the points header and the table header
    override fun getItemCount(): Int {
        // With three statement entries the list has five rows, positions 0 to 4.
        return ladderPoints.statement.size + 2
    }

    /**
     * A LadderPointsHeaderViewHolder matches neither branch, so nothing is bound to it.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when {
            holder is LadderPointsTopViewHolder -> holder.setPoints(ladderPoints.points)
            // Subtracting 2 skips the two leading rows: position 2 reads statement[0] and position
            // 4 reads statement[2].
            holder is LadderPointsPointItemViewHolder -> holder.setItem(ladderPoints.statement[position - 2])
        }
    }

    /**
     * Every position from 2 upward is treated as a statement row.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            position == 0 -> HEADER_ITEM
            position == 1 -> TABLE_HEADER_ITEM
            else -> TABLE_ITEM_ITEM
        }
    }

    /**
     * These values only need to be distinct, because they serve solely as view type keys.
     */
    companion object {
        private const val HEADER_ITEM = 0
        private const val TABLE_HEADER_ITEM = 1
        private const val TABLE_ITEM_ITEM = 2
    }
}
