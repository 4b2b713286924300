/*
 * Lets a player pick a start time for a challenge against the opponent passed in the intent, then
 * sends it with a note. Picking happens in two steps. The date dialog is limited to days touched
 * by the window from 24 to 48 hours ahead, and it leads to the time dialog, whose result is
 * checked against the same window and written to selectTimeText. The shared Calendar c holds the
 * chosen moment. A non-empty selectTimeText marks a valid choice before proceedCreateChallenge
 * submits c through ChallengeInteractor.
 */
package com.syvavex.base.ladder.presentation.activities.challengeCreate

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.DatePicker
import android.widget.TimePicker

import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.ChallengeInteractor
import com.syvavex.base.ladder.presentation.activities.challengeList.LadderChallengeListActivity
import com.zenberel.utils.MessageBox
import com.zenberel.utils.SafeProgressDialog

import java.text.SimpleDateFormat
import java.util.Calendar

class LadderChallengeCreateActivity : BaseActivity(), DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    companion object {
        private const val OPPONENT_ID_ARG = "opponent_id"

        /**
         * Starts this screen for the given opponent. The ID travels as a Long extra that onCreate
         * reads back.
         */
        fun newInstance(context: Context, opponentId: Long) {
            val intent = Intent(context, LadderChallengeCreateActivity::class.java)
            intent.putExtra(OPPONENT_ID_ARG, opponentId)
            context.startActivity(intent)
        }
    }

    private val chooseTimeButton by lazy { findViewById<View>(R.id.chooseTimeButton) }
    private val backButton by lazy { findViewById<View>(R.id.backButton) }
    private val challengeButton by lazy { findViewById<View>(R.id.challengeButton) }
    private val selectTimeText by lazy { findViewById<TextView>(R.id.selectTimeText) }
    private val noteET by lazy { findViewById<EditText>(R.id.noteET) }
    /**
     * Holds the chosen date and time. getMinTime and getMaxTime also overwrite it, so it holds the
     * selection only right after onTimeSet re-applies it.
     */
    lateinit var c: Calendar

    private lateinit var datePickerDialog: DatePickerDialog
    private lateinit var timePickerDialog: TimePickerDialog

    private val api = NetworkClient.getInstance().api
    private val challengeRepository = ChallengeInteractor(api)

    private var opponentId: Long = 0

    var currentDay = 0
    var currentHour = 0
    var currentMinute = 0
    var currentMonth = 0
    var currentYear = 0
    var selectDay = 0
    var selectMonth = 0
    var selectYear = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ladder_challenge_create)
        initCalendar()
        datePickerDialog = DatePickerDialog(this, this, currentYear, currentMonth, currentDay)
        timePickerDialog = TimePickerDialog(this, this, currentHour, currentMinute,  false)

        // Zero means no opponent was passed, and the challenge button then does nothing.
        opponentId = intent.getLongExtra(OPPONENT_ID_ARG, 0)

        chooseTimeButton.setOnClickListener {
           showDataDialog()
        }

        backButton.setOnClickListener {
            finish()
        }

        challengeButton.setOnClickListener {
            if(opponentId != 0L){
                challengeButton.isEnabled = false
                proceedCreateChallenge()
                challengeButton.isEnabled = true
            }
        }
    }

    fun showDataDialog() {
        val picked = c
        initCalendar()
        // Calendar is lenient, so adding 24 to the hour rolls into the next day: at 22:15 on the
        // 10th, hour 46 becomes 22:15 on the 11th, and hour 70 becomes 22:15 on the 12th. The
        // picker therefore allows the 11th and the 12th.
        c[currentYear, currentMonth, currentDay, currentHour + 24] = currentMinute
        datePickerDialog.datePicker.minDate = c.timeInMillis
        c[currentYear, currentMonth, currentDay, currentHour + 48] = currentMinute
        datePickerDialog.datePicker.maxDate = c.timeInMillis
        // Restores the earlier selection, because c was reused for the bound calculation.
        c = picked
        datePickerDialog.show()
    }

    fun initCalendar() {
        c = Calendar.getInstance()
        currentYear = c.get(Calendar.YEAR)
        currentMonth = c.get(Calendar.MONTH)
        currentDay = c.get(Calendar.DAY_OF_MONTH)
        currentHour = c.get(Calendar.HOUR_OF_DAY)
        currentMinute = c.get(Calendar.MINUTE)
    }

    fun getMinTime(): Long {
        c[currentYear, currentMonth, currentDay, currentHour + 24] = currentMinute
        return c.timeInMillis
    }

    fun getMaxTime(): Long {
        c[currentYear, currentMonth, currentDay, currentHour + 48] = currentMinute
        return c.timeInMillis
    }

    private fun proceedCreateChallenge(){
        // An empty label means no valid time was chosen, because onTimeSet clears it whenever the
        // time falls outside the window.
        if(selectTimeText.text.isEmpty()){
            MessageBox.show("Error", "Please, select date of challenge")
        }else if(noteET.text.isEmpty()){
            MessageBox.show("Error", "Please, enter the message for you opponent")
        }else {
            val progressDialog = SafeProgressDialog.show(this, "Loading", "Please wait")
            challengeRepository.createChallenge(opponentId, c, noteET.text.toString()) { body, e ->
                if (e != null) MessageBox.show("Error", e.message) else LadderChallengeListActivity.newInstance(this)
                progressDialog.dismiss()
            }
        }
    }

    override fun isAuthorizationRequires(): Boolean {
        return true
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        selectYear = year
        selectMonth = month
        selectDay = dayOfMonth
        timePickerDialog.updateTime(currentHour, currentMinute)
        timePickerDialog.show()
    }

    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        c[selectYear, selectMonth, selectDay, hourOfDay] = minute
        val time = c.timeInMillis
        // The bounds are rebuilt from the clock snapshot taken when the date dialog opened, not
        // from the current time. For a snapshot of 22:15 on the 10th, the accepted range runs from
        // 22:15 on the 11th to 22:15 on the 12th, both ends included.
        if (getMinTime() > time) {
            MessageBox.show("Error", "There must be more than 24 hours before the start of the challenge.")
            selectTimeText.text = ""
        } else if (getMaxTime() < time) {
            MessageBox.show("Error", "Before the start of the challenge there should be less than 48 hours")
            selectTimeText.text = ""
        } else {
            // Re-applies the selection, because the two bound checks just overwrote c.
            c[selectYear, selectMonth, selectDay, hourOfDay] = minute
            // Uses 12-hour style to match the time dialog: month abbreviation, day, year, hour,
            // minute and AM/PM marker.
            val sdf = SimpleDateFormat("MMM d yyyy hh:mm a")
            selectTimeText.text = sdf.format(c.time)
        }
    }
}
