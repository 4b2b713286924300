/*
 * A LinearLayoutManager for the mini chat that reports no support for predictive item animations,
 * so RecyclerView runs only the simple ones.
 */
package com.syvavex.base.chat

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * The mini chat's layout manager; its list is replaced in place, so predictive animations are off.
 */
class LinearLayoutManagerWrapper(context: Context, orientation: Int, reverseLayout: Boolean) :
    LinearLayoutManager(context, orientation, reverseLayout) {
    override fun supportsPredictiveItemAnimations() = false
}
