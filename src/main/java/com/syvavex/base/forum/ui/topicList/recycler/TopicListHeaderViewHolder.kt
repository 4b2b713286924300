/*
 * Holds the header row view shown at position 0; it binds no data.
 */
package com.syvavex.base.forum.ui.topicList.recycler

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class TopicListHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
}
