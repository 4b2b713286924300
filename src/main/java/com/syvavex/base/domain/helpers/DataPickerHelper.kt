/*
 * Wires two date pickers, each inside its own OK/cancel dialog, to the start and end text fields
 * of the hosting screen, and passes the chosen range to BalanceActivity.refresh. launchDataPicker
 * must run first because it creates both pickers and dialogs; before that call, firstUpdate and
 * onSubmit see null pickers. Pressing OK writes the formatted date into the field that matches the
 * dialog's picker. onSubmit and firstUpdate read the pickers themselves, not the text fields.
 */
package com.syvavex.base.domain.helpers

import android.app.AlertDialog
import android.app.Dialog
import android.widget.DatePicker
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.syvavex.base.R
import com.syvavex.base.manageaccount.BalanceActivity
import java.util.Calendar
import java.util.GregorianCalendar

class DataPickerHelper(private val activity: AppCompatActivity) {

    /**
     * Both stay null until launchDataPicker runs, and createDialog tells the two dialogs apart by
     * comparing its picker against the start one.
     */
    private var startDatePicker: DatePicker? = null
    private var endDatePicker: DatePicker? = null

    fun launchDataPicker(){
        // Each call makes fresh pickers and replaces any earlier ones.
        DatePicker(activity).also { startDatePicker = it }
        DatePicker(activity).also { endDatePicker = it }
        val dialogStart = createDialog(startDatePicker!!, R.string.from)
        val dialogEnd = createDialog(endDatePicker!!, R.string.To)

        val startButton = activity.findViewById<EditText>(R.id.startEdit)
        // If the field is missing, no listener is set and its dialog is never shown.
        if (startButton != null) {
            startButton.setOnClickListener { dialogStart.show() }
        }

        val endButton = activity.findViewById<EditText>(R.id.endEdit)
        if (endButton != null) {
            endButton.setOnClickListener { dialogEnd.show() }
        }

    }

    private fun createDialog(picker: DatePicker, title: Int): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setCancelable(true)
        builder.setView(picker)
        builder.setTitle(title)
        builder.setPositiveButton(R.string.ok) { dialog, which ->
            val year = picker.year
            val month = picker.month
            val day = picker.dayOfMonth

            val cal = Calendar.getInstance()
            // Hour and minute are set to zero, while seconds keep their current value.
            cal.set(year, month, day, 0, 0)

            // Write the chosen date into the field that belongs to this picker
            if (picker == startDatePicker) {
                val text = activity.findViewById<EditText>(R.id.startEdit)
                text?.setText(BalanceActivity.df?.format(cal.time))
            } else {
                val text = activity.findViewById<EditText>(R.id.endEdit)
                text?.setText(BalanceActivity.df?.format(cal.time))
            }
        }
        builder.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
        return builder.create()
    }

    fun onSubmit() {
        (activity as BalanceActivity).refresh(
            GregorianCalendar(startDatePicker?.year ?: 0, startDatePicker?.month ?: 0, startDatePicker?.dayOfMonth ?: 0),
            GregorianCalendar(endDatePicker?.year ?: 0, endDatePicker?.month ?: 0, endDatePicker?.dayOfMonth ?: 0)
        )
    }

    fun firstUpdate() {
        val calEnd: Calendar = GregorianCalendar()
        val calStart: Calendar = GregorianCalendar()
        // Start defaults to three days before now, so on 5 March the range is 2 to 5 March;
        // Calendar months are zero-based, like DatePicker's.
        calStart.add(Calendar.DATE, -3)
        startDatePicker?.init(calStart[Calendar.YEAR], calStart[Calendar.MONTH], calStart[Calendar.DAY_OF_MONTH], null)
        endDatePicker?.init(calEnd[Calendar.YEAR], calEnd[Calendar.MONTH], calEnd[Calendar.DAY_OF_MONTH], null)
        (activity as BalanceActivity).refresh(calStart, calEnd)
    }
}
