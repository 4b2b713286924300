/*
 * Shows the chat for one ladder challenge, identified by a Long id carried in the launching
 * Intent, and lets the user post messages, withdraw, or propose a new meeting time. onCreate wires
 * the list, refresh gesture, buttons and both pickers, and updateChat reloads the challenge info
 * and redraws the screen after each server callback. Rescheduling runs in a fixed order:
 * showDataDialog snapshots the current moment, the date picker calls onDateSet, which opens the
 * time picker, and onTimeSet checks the result against the allowed window and sends it. The
 * Calendar c is shared, and the minTime and maxTime getters overwrite it each time they are read.
 */
package com.syvavex.base.ladder.presentation.activities.challengeChat

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TimePicker

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.data.network.ApiService
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.ChallengeChatInteractor
import com.syvavex.base.data.network.interactors.ChallengeInteractor
import com.syvavex.base.ladder.presentation.activities.challengeChat.recycler.ChallengeChatAdapter
import com.zenberel.utils.ButtonPlus
import com.zenberel.utils.MessageBox
import com.zenberel.utils.SafeProgressDialog

import java.util.Calendar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Implements both picker listeners so the activity itself receives the chosen date and then the
 * chosen time.
 */
class LadderChallengeChatActivity : BaseActivity(), DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener {

    private val api: ApiService = NetworkClient.instance.api
    val challengeInteractor: ChallengeInteractor = ChallengeInteractor(api)
    private val challengeChatInteractor: ChallengeChatInteractor = ChallengeChatInteractor(api)
    /**
     * Handed to the RecyclerView in onCreate; updateChat later replaces its talks list.
     */
    private var adapter: ChallengeChatAdapter =  ChallengeChatAdapter(this)

    override fun isAuthorizationRequires(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ladder_challenge_chat)

        findViewById<RecyclerView>(R.id.messageRecycler).apply {
            layoutManager = LinearLayoutManager(this@LadderChallengeChatActivity, LinearLayoutManager.VERTICAL, false)
            adapter = this@LadderChallengeChatActivity.adapter
        }
        findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).apply {
            setOnRefreshListener {
                updateChat()
            }
        }
        // First load runs here; the swipe gesture and the send, withdraw and reschedule callbacks
        // all reload through the same method.
        updateChat()
        findViewById<ButtonPlus>(R.id.sendButton).apply {
            setOnClickListener {
                // The text is sent unchanged, and the callback reloads the chat and clears the
                // field whether or not an error came back.
                challengeInteractor.postMessage(intent.getLongExtra(CHALLENGE_ID_ARG,-1),this@LadderChallengeChatActivity.findViewById<EditText>(R.id.message_et).text.toString()){data, error ->
                    updateChat()
                    this@LadderChallengeChatActivity.findViewById<EditText>(R.id.message_et).setText("")
                }
            }
        }
        // The current* fields are still 0 at this point because initCalendar has not run yet;
        // onDateSet sets the real hour and minute before the time picker is shown.
        timePickerDialog = TimePickerDialog(
                this@LadderChallengeChatActivity,
                this@LadderChallengeChatActivity,
                currentHour,
                currentMinute,
                false)
        datePickerDialog = DatePickerDialog(
                this@LadderChallengeChatActivity,
                this@LadderChallengeChatActivity,
                currentYear,
                currentMonth,
                currentDay)

        findViewById<ButtonPlus>(R.id.changeTimeButtnon).apply {
            setOnClickListener {
                showDataDialog()
                // Nothing is launched in this coroutine; the reschedule flow lives entirely in the
                // dialog callbacks.
                CoroutineScope(Dispatchers.Main).launch {

                }
            }
        }
        findViewById<ButtonPlus>(R.id.backButton).apply {
            setOnClickListener {
                onBackPressed()
            }
        }

        findViewById<ButtonPlus>(R.id.withDrawButton).apply {
            setOnClickListener {
                // The progress dialog is dismissed in the callback on success or error, and the
                // screen is then closed.
                var dialog = SafeProgressDialog.show(this@LadderChallengeChatActivity,"Loading","Please wait")
                challengeInteractor.drawChallenge(intent.getLongExtra(CHALLENGE_ID_ARG, -1)){data, error ->
                    dialog.dismiss()
                    onBackPressed()
                }
            }
        }
    }
    fun updateChat(){
        // A missing extra gives -1 as the id; on error or null data only the refresh spinner is
        // stopped.
        challengeChatInteractor.getChallengeInfo(intent.getLongExtra(CHALLENGE_ID_ARG, -1)){data, error ->
            if(error!=null || data==null) {
                findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).isRefreshing = false
                return@getChallengeInfo
            }

            // Only ever shows the message box; this method never hides it again.
            if(data.canwrite=="1") findViewById<LinearLayout>(R.id.messageBox).visibility = View.VISIBLE

            // Withdraw and change-time share one flag, so they always appear or disappear
            // together.
            if(data.canwithdraw=="1"){
                findViewById<ButtonPlus>(R.id.withDrawButton).visibility = View.VISIBLE
                findViewById<ButtonPlus>(R.id.changeTimeButtnon).visibility = View.VISIBLE
            } else{
                findViewById<ButtonPlus>(R.id.withDrawButton).visibility = View.GONE
                findViewById<ButtonPlus>(R.id.changeTimeButtnon).visibility = View.GONE
            }

            // A null talks list becomes an empty list, which clears the chat.
            adapter.talks = data.talks?.toMutableList() ?: arrayListOf()
            findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).isRefreshing = false
            findViewById<TextView>(R.id.statusValue).text = data.statelong
            findViewById<TextView>(R.id.challengeTime).text = data.meettime
            findViewById<TextView>(R.id.selectTimeET).text = data.expirationtime
        }
    }

    /**
     * The month is zero-based, as in Calendar, so it can be passed to c.set unchanged.
     */
    override fun onDateSet(datePick: DatePicker?, year: Int, month: Int, day: Int) {
        this.selectYear = year
        this.selectMonth = month
        this.selectDay = day

        // Resets the time picker to the hour and minute captured by the latest initCalendar.
        timePickerDialog.updateTime(currentHour, currentMinute)
        timePickerDialog.show()
    }
    override fun onTimeSet(timePicker: TimePicker?, hour: Int, minute: Int) {

        // minTime and maxTime move c, so read the bounds before setting the selected time
        val min = minTime
        val max = maxTime
        // Example: opened at 10:00 on day 1, the window runs from 15:00 on day 1 to 10:00 on day
        // 8, so 14:30 on day 1 fails the first check.
        c.set(selectYear, selectMonth, selectDay, hour, minute)
        val newTime = c.timeInMillis
        if(min > newTime){
            MessageBox.show("Error","There must be more than 5 hours before the start of the challenge.");
            return;
        }
        if(max < newTime){
            MessageBox.show("Error","Before the start of the challenge there should be less than 7 days");
            return;
        }

        // Passes c itself, which now holds the chosen date and time.
        challengeInteractor.changeChallenge(intent.getLongExtra(CHALLENGE_ID_ARG,-1),c){data, error ->
            updateChat()
        }
    }


    /**
     * Assigned only in initCalendar, so onTimeSet and the getters need showDataDialog to have run
     * first.
     */
    private lateinit var c: Calendar
    private var currentYear: Int = 0
    private var currentMonth: Int = 0
    private var currentDay : Int = 0
    private var currentHour: Int = 0
    private var currentMinute: Int = 0
    /**
     * Set only by onDateSet and read in onTimeSet.
     */
    private var selectYear: Int = 0
    private var selectMonth: Int = 0
    private var selectDay : Int = 0
    private lateinit var datePickerDialog: DatePickerDialog
    private lateinit var timePickerDialog: TimePickerDialog

    companion object{
        private val CHALLENGE_ID_ARG = "challenge_id"

        /**
         * Starts the activity directly instead of returning anything.
         */
        fun newInstance(context: Context, challengeId: Long) {
            val intent = Intent(context, LadderChallengeChatActivity::class.java)
            intent.putExtra(CHALLENGE_ID_ARG, challengeId)
            context.startActivity(intent)
        }
    }

    fun showDataDialog() {
        // Refreshes the snapshot so the picker bounds are measured from the moment the button is
        // pressed.
        initCalendar()

        datePickerDialog.datePicker.minDate = minTime
        datePickerDialog.datePicker.maxDate = maxTime
        datePickerDialog.show()
    }
    fun initCalendar(){
        c = Calendar.getInstance()
        currentYear = c.get(Calendar.YEAR)
        currentMonth = c.get(Calendar.MONTH)
        currentDay = c.get(Calendar.DAY_OF_MONTH)
        currentHour = c.get(Calendar.HOUR_OF_DAY)
        currentMinute = c.get(Calendar.MINUTE)
    }
    /**
     * Calendar is lenient by default, so an hour past 23 rolls into the next day: 22 + 5 gives
     * 03:00 tomorrow.
     */
    val minTime: Long
        get() {
            c.set(currentYear, currentMonth, currentDay, currentHour + 5, currentMinute)
            return c.timeInMillis
        }
    val maxTime: Long
        get() {
            // 7*24 is 168 hours, exactly seven days after the snapshot.
            c.set(currentYear, currentMonth, currentDay, currentHour + 7*24, currentMinute)
            return c.timeInMillis
        }
}
