/*
 * Context helpers that inflate layouts and read the display size in pixels through the window
 * manager.
 */
package com.syvavex.base.misc.extensions

import android.content.Context
import android.graphics.Point
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

fun Context.inflate(resource: Int, container: ViewGroup?): View {
    // With attachToRoot false, the container only supplies layout params, and the caller adds the
    // view itself.
    return LayoutInflater.from(this).inflate(resource, container, false)
}

fun Context.getScreenHeight(): Int {
    val windowManager = getSystemService(Context.WINDOW_SERVICE) as? WindowManager
    val size = Point()
    // Without a window manager the Point stays at 0,0, so the result is 0.
    windowManager?.defaultDisplay?.getSize(size)
    return size.y
}

fun Context.getScreenWidth(): Int {
    val windowManager = getSystemService(Context.WINDOW_SERVICE) as? WindowManager
    val size = Point()
    windowManager?.defaultDisplay?.getSize(size)
    return size.x
}
