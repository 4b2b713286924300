package com.syvavex.base.utils

import android.content.Context
import android.os.Build
import kotlin.math.roundToInt

object ViewUtils {
    fun getThemedColor(context: Context, res: Int): Int {
        // The theme-aware getColor overload exists only from API 23.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context.resources.getColor(res, context.theme)
        } else context.resources.getColor(res)
    }


    fun dpToPx(context: Context, dp: Int): Int {
        // Density is kept as a Float so fractional densities, e.g. 1.5 and 0.75, are applied
        // before rounding to whole pixels.
        val density = context.resources.displayMetrics.density
        return (dp * density).roundToInt()
    }
}
