/*
 * Helpers shared by the screen tests. next turns the intent an activity started last into a built
 * screen of the expected class. texts gathers every TextView's text under a view, depth first, and
 * dialog reads those texts from the latest dialog while it is still showing.
 */
package com.syvavex.base.manageaccount

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Drives the program's screens in the tests of the account, support, ticket and ad jobs. */
object Screens {
    /** Builds the screen [from] started last, which must be a [cls]. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        // nextStartedActivity removes the intent from the queue, so each started screen is taken
        // only once.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent?.component?.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The texts of the dialog shown last, if it is still showing. */
    fun dialog(): List<String> = ShadowDialog.getLatestDialog()?.takeIf(Dialog::isShowing)?.let { texts(it.window!!.decorView) } ?: emptyList()
}
