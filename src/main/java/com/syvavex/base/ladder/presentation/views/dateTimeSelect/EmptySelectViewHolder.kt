package com.syvavex.base.ladder.presentation.views.dateTimeSelect

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** The blank spacer row above and below the dates. */
class EmptySelectViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
