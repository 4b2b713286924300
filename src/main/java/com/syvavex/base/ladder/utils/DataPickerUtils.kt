/*
 * Shows a platform date picker seeded from a Calendar and turns a Calendar into a label made of
 * year, abbreviated month and day, followed by two spaces and a marker character.
 */
package com.syvavex.base.ladder.utils

import android.app.DatePickerDialog
import android.content.Context
import java.text.SimpleDateFormat
import java.util.Calendar

class DataPickerUtils (var context: Context) {
    fun showDate(
        date: Calendar,
        callback: ((year: Int, month: Int, day: Int) -> Unit)? = null
    ) {
        // The dialog starts on the year, month and day read from the given Calendar, and the month
        // stays zero-based both going in and in the callback.
        DatePickerDialog(
            context,
            DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                callback?.invoke(year, month, dayOfMonth)
            },
            date.get(Calendar.YEAR),
            date.get(Calendar.MONTH),
            date.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    fun getFormattedDate(date: Calendar): String =
        SimpleDateFormat(MONTH_DAY_YEAR).format(date.time) + "  \u25BC"

    companion object {
        private const val MONTH_DAY_YEAR = "yyyy MMM d"
    }
}
