/*
 * Compound view for picking a date and time. The platform date and time dialogs open when the two
 * text fields gain focus, and the fields can also be read back into a Calendar. The current
 * Calendar is the shared state: each dialog result is applied to a clone, range-checked and only
 * then assigned, and assigning it refreshes both fields. A date recycler with a fixed list sits in
 * the chooser area. Whenever scrolling stops, the recycler is repositioned so the middle of the
 * adapter's tracked window lands in the centre of that area.
 */
package com.syvavex.base.ladder.presentation.views.dateTimeSelect

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvavex.base.R
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class DateTimeSelectView(context: Context, attrs: AttributeSet) :
    FrameLayout(context, attrs) {

    /**
     * The setter moves the current calendar to this instant in place rather than through the
     * calendar setter, so it does not rewrite the text fields.
     */
    var minimumTimeMillis: Long = 0
        set(value) {
            field = value
            calendar.timeInMillis = value
        }

    var maximumTimeMillis: Long = Long.MAX_VALUE

    var calendar: Calendar = Calendar.getInstance()
        set(value) {
            field = value
            // Only assigning a new Calendar rewrites both fields; changes made in place to the
            // same object do not.
            updateLabel()
        }

    private var dateFormatter = SimpleDateFormat("MM/dd/yy", Locale.US)
    private var timeFormatter = SimpleDateFormat("hh:mma", Locale.US)


    private val dateDataList =
        listOf("", "", "January 1 2019", "January 2 2019", "January 3 2019", "January 4 2019", "January 5 2019", "January 6 2019", "January 7 2019", "January 8 2019", "", "")

    private var chooserAreaHeight: Int = 0

    // created on first use so that it gets the measured chooser area height
    private val dateChooserAdapter by lazy {
        DateTimeChooserAdapter(context, dateDataList, chooserAreaHeight)
    }

    private var dateChooserLayoutManager: LinearLayoutManager? = null
    private val datePickListener: DatePickerDialog.OnDateSetListener =
        DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            val newCalendar = (calendar.clone() as Calendar).apply { set(year, month, dayOfMonth) }
            var isValid = true
            // On an out-of-range pick the check clamps and shows the limit itself, so the
            // candidate must not also be assigned.
            checkDateValidity(newCalendar) { isValid = false }
            if (isValid) {
                calendar = newCalendar
            }
        }

    private val timePickListener: TimePickerDialog.OnTimeSetListener =
        TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
            val newCalendar = (calendar.clone() as Calendar).apply {
                set(Calendar.HOUR_OF_DAY, hourOfDay)
                set(Calendar.MINUTE, minute)
            }
            var isValid = true
            checkDateValidity(newCalendar) { isValid = false }
            if (isValid) {
                calendar = newCalendar
            }
        }



    init {
        LayoutInflater.from(context).inflate(R.layout.view_choose_date_time_dialog, this)

        //get lateinit value
        chooserAreaHeight = findViewById<FrameLayout>(R.id.chooser_area).layoutParams.height
        dateChooserLayoutManager = LinearLayoutManager(
            context, LinearLayoutManager.VERTICAL, false
        )
        findViewById<RecyclerView>(R.id.date_recycler).apply {
            adapter = dateChooserAdapter
            layoutManager = dateChooserLayoutManager
        }
        findViewById<RecyclerView>(R.id.date_recycler).addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                private var hasEnded = false
                override fun onScrollStateChanged(
                    recyclerView: RecyclerView,
                    newState: Int
                ) {
                    super.onScrollStateChanged(recyclerView, newState)
                    hasEnded = newState == RecyclerView.SCROLL_STATE_IDLE
                    if (hasEnded) {
                        // The adapter sets this window when it is constructed, and it is never
                        // reset to null.
                        val visibleIndexes = dateChooserAdapter.visibleFromToPositions!!
                        // Example: a tracked window of (2, 6) snaps to position 4.
                        val positionToScroll =
                            ((visibleIndexes.second - visibleIndexes.first) / 2) +
                                    visibleIndexes.first
                        // The offset is half the chooser area minus half a selector row.
                        dateChooserLayoutManager!!.scrollToPositionWithOffset(
                            positionToScroll, chooserAreaHeight / 2 -
                                    dateChooserAdapter.selectionViewHeightPx / 2
                        )
                    }
                }
            }
        )
        initViews()
    }

    @Throws(ParseException::class)
    fun getCalendarFromEditFields(): Calendar {
        // This is the same object as the view's calendar, so the fields below are written into it
        // without refreshing the text fields.
        val calendar = calendar

        // Throws ParseException when the date text doesn't match MM/dd/yy or the time text doesn't
        // match hh:mma.
        val date = dateFormatter.parse(
            findViewById<EditText>(R.id.selectDateET).text.toString()
        )
        val selectedDate = Calendar.getInstance().apply { time = date }
        val time= timeFormatter.parse(
            findViewById<EditText>(R.id.selectTimeET).text.toString()
        )
        val selectedTime = Calendar.getInstance().apply { this.time = time }
        calendar.set(Calendar.YEAR, selectedDate.get(Calendar.YEAR))
        calendar.set(Calendar.MONTH, selectedDate.get(Calendar.MONTH))
        calendar.set(Calendar.DATE, selectedDate.get(Calendar.DATE))
        calendar.set(Calendar.MINUTE, selectedTime.get(Calendar.MINUTE))
        // The hour is taken in 12-hour form together with AM_PM, matching hh:mma. For example,
        // 07:45PM sets HOUR 7 and PM, giving 19:45. Seconds and milliseconds keep their old
        // values.
        calendar.set(Calendar.HOUR, selectedTime.get(Calendar.HOUR))
        calendar.set(Calendar.AM_PM, selectedTime.get(Calendar.AM_PM))
        return calendar
    }

    private fun initViews() {
        // A dialog opens each time its field gains focus.
        findViewById<EditText>(R.id.selectDateET).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                initDatePicker()
            }
        }
        findViewById<EditText>(R.id.selectTimeET).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                initTimePicker()
            }
        }
    }

    private fun initDatePicker() {
        DatePickerDialog(
            context, datePickListener, calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DATE)
        ).show()
    }

    private fun initTimePicker() {
        TimePickerDialog(
            context,
            timePickListener,
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            false
        ).show()
    }

    /**
     * Accepts instants up to one millisecond past either bound: with maximumTimeMillis 1000, 1001
     * passes and 1002 is clamped. An out-of-range value moves the current calendar to the bound it
     * exceeded, refreshes the fields and then calls onNotValidResult. Nothing is called when the
     * value is in range.
     */
    internal fun checkDateValidity(newCalendar: Calendar, onNotValidResult: () -> Unit) {
        when {
            newCalendar.timeInMillis - 1 > maximumTimeMillis -> {
                calendar.timeInMillis = maximumTimeMillis
                updateLabel()
                onNotValidResult()
            }
            newCalendar.timeInMillis < minimumTimeMillis - 1 -> {
                calendar.timeInMillis = minimumTimeMillis
                updateLabel()
                onNotValidResult()
            }

        }
    }

    /**
     * Formats the current calendar into both text fields with the US-locale patterns, so 7:45 PM
     * shows as 07:45PM.
     */
    private fun updateLabel() {
        findViewById<EditText>(R.id.selectDateET).setText(dateFormatter.format(calendar.time))
        findViewById<EditText>(R.id.selectTimeET).setText(timeFormatter.format(calendar.time))
    }

}
