/*
 * Supplies a vertical list of date rows with one spacer at each end, and tracks an estimated
 * window of visible positions that the hosting view reads to snap the centre row. Each spacer is
 * half of the dialog height left over after one selector row, so the first and last data rows can
 * reach the middle. Each bind shifts the stored window just far enough to contain the bound
 * position, and the window keeps its width.
 */
package com.syvavex.base.ladder.presentation.views.dateTimeSelect

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.syvavex.base.R
import com.syvavex.base.utils.ViewUtils

/**
 * Adapter capable of creating an view with empty space
 * and view with date/time
 */
class DateTimeChooserAdapter(
    private val context: Context,
    private val dataList: List<String>,
    private val dialogHeightPx: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val selectionViewHeightPx = ViewUtils.dpToPx(context, SELECTOR_VIEW_HEIGHT_DP)
    /**
     * Example: with dialogHeightPx 400 and selectionViewHeightPx 150, each spacer is 125 px tall.
     */
    private val emptyViewHolderHeight = (dialogHeightPx - selectionViewHeightPx) / 2
    var visibleFromToPositions: Pair<Int, Int>? = null

    init {
        // visibleFromToPositions is still null here, so this yields the initial window (0, 4).
        this.visibleFromToPositions = countVisibleIndexes(0)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {

        val holder = if (viewType == EMPTY_VIEW_TYPE) {
            EmptySelectViewHolder(View(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    emptyViewHolderHeight
                )
            })
        } else {
            DateTimeSelectViewHolder(
                LayoutInflater.from(context).inflate(
                    R.layout.view_holder_date_time_picker,
                    parent,
                    false
                )
            )
        }
        return holder
    }

    /**
     * There is one extra position for each spacer, so a data row's index is its position minus
     * one.
     */
    override fun getItemCount() = dataList.size + 2

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // This runs before the type check, so binding a spacer also moves the window.
        visibleFromToPositions = countVisibleIndexes(position)
        //if this view holder isn't empty one set date to it
        if (position > 0 && position <= dataList.size) {
            (holder as DateTimeSelectViewHolder).setText(dataList[position - 1])
        }
    }

    /**
     * Positions 0 and dataList.size + 1 get the spacer view type, and every other position gets a
     * date row.
     */
    override fun getItemViewType(position: Int): Int =
        if (position == 0 || position == dataList.size + 1) {
            EMPTY_VIEW_TYPE
        } else {
            SELECTOR_VIEW_TYPE
        }

    private fun countVisibleIndexes(
        newVisiblePosition: Int
    ): Pair<Int, Int> {
        //stub value
        val previousStartEndPositions = visibleFromToPositions ?: return Pair(newVisiblePosition, 4)
        // Example: from (2, 6), binding 1 gives (1, 5) and binding 8 gives (4, 8), while positions
        // inside the window leave it unchanged.
        return if (newVisiblePosition < previousStartEndPositions.first) {
            newVisiblePosition to
                    previousStartEndPositions.second -
                    (previousStartEndPositions.first -
                            newVisiblePosition)
        } else if (newVisiblePosition > previousStartEndPositions.second) {
            previousStartEndPositions.first +
                    (newVisiblePosition - previousStartEndPositions.second) to
                    newVisiblePosition
        } else {
            previousStartEndPositions
        }
    }

    private companion object {
        const val SELECTOR_VIEW_HEIGHT_DP = 50

        const val SELECTOR_VIEW_TYPE = 1
        const val EMPTY_VIEW_TYPE = 0
    }
}
