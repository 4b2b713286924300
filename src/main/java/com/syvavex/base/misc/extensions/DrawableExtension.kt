/*
 * Tints a drawable through a compat wrapper, taking the color as either a parsed string or a
 * packed int.
 */
package com.syvavex.base.misc.extensions

import android.graphics.Color
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.DrawableCompat

fun Drawable.changeColor(color: String): Drawable {

    val wrapped = DrawableCompat.wrap(this)
    try {
        // parseColor throws on unrecognized strings, so bad input falls back to black.
        DrawableCompat.setTint(wrapped, Color.parseColor(color))
    } catch (e: Exception) {
        DrawableCompat.setTint(wrapped, Color.parseColor("#000000"))
    }

    // Callers must use this returned wrapper, which may differ from the receiver.
    return wrapped
}

fun Drawable.changeColor(color: Int): Drawable {

    val wrapped = DrawableCompat.wrap(this)
    DrawableCompat.setTint(wrapped, color)

    return wrapped
}
