package com.syvavex.base.utils

import android.content.Context
import android.os.Build

object ViewUtils {
    fun getThemedColor(context: Context, res: Int): Int {
        // The theme-aware getColor overload exists only from API 23.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context.resources.getColor(res, context.theme)
        } else context.resources.getColor(res)
    }


    fun dpToPx(context: Context, dp: Int): Int {
        // Converting density to Int truncates fractional densities, e.g. 1.5 becomes 1 and 0.75
        // becomes 0.
        val density = context.resources.displayMetrics.density
            .toInt()
        return dp * density
    }
}
