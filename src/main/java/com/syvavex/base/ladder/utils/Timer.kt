/*
 * Parses a server time string with a fixed US pattern in the New York zone, then drives periodic
 * text updates through coroutines on the main dispatcher. startTimer keeps its one job in a field
 * and advances the parsed time by a minute per tick. getStartsIn returns its job to the caller and
 * rebuilds a countdown each second through getTime. If parsing fails, the failure is logged and
 * the current time is used instead.
 */
package com.syvavex.base.ladder.utils

import com.zenberel.utils.Log
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class Timer {

    private companion object {
        const val TOURNEY_DATE_FORMAT = "MMM dd yyyy h:mma"
        const val SERVER_DATE_FORMAT = "MMM dd yyyy h:mma"
    }

    /**
     * Holds the running minute loop so that stopTimer or a new startTimer can cancel it; jobs from
     * getStartsIn are not kept here.
     */
    private var timerJob: Job? = null

    fun startTimer(serverTime: String, onTickListener: (t: String) -> Unit) {
        var date = Date()
        val simpleDateFormat = SimpleDateFormat(TOURNEY_DATE_FORMAT, Locale.US)
        simpleDateFormat.timeZone = TimeZone.getTimeZone("America/New_York")
        try {
            date = simpleDateFormat.parse(serverTime)
        } catch (e: ParseException) {
            Log.e("DateTimeUtils", "Failed to parse date")
            e.printStackTrace()
        }
        // The clock is never read again after parsing: each tick adds one minute to the parsed
        // time. The loop runs until the kept job is cancelled by stopTimer or a later startTimer.
        timerJob?.cancel()
        // Each call makes a fresh scope, so the loop ends only when the job is cancelled, and
        // ticks run on the main dispatcher.
        timerJob = CoroutineScope(Dispatchers.Main).launch {
            // The first tick shows the parsed time at once, before the first one-minute wait.
            onTickListener(simpleDateFormat.format(date))
            delay(60_000)
            while (true) {
                val calendar = Calendar.getInstance()
                calendar.time = date
                calendar.add(Calendar.MINUTE, 1)
                date = calendar.time
                onTickListener(simpleDateFormat.format(date))
                delay(60_000)
            }
        }
    }

    fun stopTimer() {
        timerJob?.cancel()
        timerJob = null
    }

    /**
     * Emits a countdown to the parsed start time once per second until the returned job is
     * cancelled; it keeps emitting "Finish" after the start.
     */
    fun getStartsIn(serverTime: String, onTickListener: (t: String) -> Unit): Job {
        // Server date
        var date = Date()
        val simpleDateFormat =
            SimpleDateFormat(TOURNEY_DATE_FORMAT, Locale.US)
        simpleDateFormat.timeZone = TimeZone.getTimeZone("America/New_York")

        // ClientDate
        val clientFormat = SimpleDateFormat("MMM dd h:mma", Locale(Locale.getDefault().toString()))
        clientFormat.timeZone = TimeZone.getTimeZone(TimeZone.getDefault().toString())
        // Parse server date
        try {
            date = (simpleDateFormat.parse(serverTime))
        } catch (e: ParseException) {
            Log.e("DateTimeUtils", "Failed to parse date")
            e.printStackTrace()
        }

        //Get current phone date
        val tempCalendar = Calendar.getInstance()
        val currentTime = tempCalendar.time
        var temp = getTime(date, currentTime)
        return CoroutineScope(Dispatchers.Main).launch {
            onTickListener(temp)
            delay(1000)
            while (true) {
                // Each tick reads the clock again, so the countdown follows real time rather than
                // the number of ticks.
                temp = getTime(date, Calendar.getInstance().time)
                onTickListener(temp)
                delay(1000)
            }
        }
    }

    fun getTime(date: Date, currentTime: Date): String {
        // The comparison uses the passed currentTime, but the seconds below come from
        // getSecondsUntilStart, which reads the clock itself.
        val result = if (date.after(currentTime)) {
            val seconds = getSecondsUntilStart(date)
            // Integer division splits the total: for 3725 seconds, days is 0, hours 1, minutes 2
            // and second 5.
            val days = seconds / 86400
            val hours = (seconds - days * 3600 * 24) / 3600
            val minutes = (seconds - days * 3600 * 24 - hours * 3600) / 60
            val second = seconds - days * 3600 * 24 - hours * 3600 - minutes * 60

            // Once a day or more remains, only the day count is shown, so 93784 seconds gives "1
            // day".
            if (days > 0) {
                if (days == 1)
                    Integer.toString(days) + " " + "day"
                else
                    Integer.toString(days) + " " + "days"
            } else {
                val colon = ":"
                val minutesString = "min"
                val hoursString: String
                if (hours == 1) hoursString = "hr" else hoursString = "hrs"
                val sb = StringBuilder()
                // Under a day, hours appear only when non-zero, and minutes and seconds are
                // zero-padded, so 3725 seconds gives "1hr:02min:05" and 59 gives "00min:59".
                if (hours > 0) {
                    sb.append(hours)
                    sb.append(hoursString)
                    sb.append(colon)
                }
                if (minutes < 10) sb.append("0")
                sb.append(minutes)
                sb.append(minutesString)
                sb.append(colon)
                if (second < 10) sb.append("0")
                sb.append(second)
                sb.toString()
            }
        } else {
            "Finish"
        }
        return result
    }

    /**
     * Division truncates toward zero, so a start less than a second away gives 0 and a past start
     * gives a negative count.
     */
    fun getSecondsUntilStart(startTime: Date): Int {
        val currentTime = Date()
        val intervalMillis = startTime.time - currentTime.time
        return (intervalMillis / 1000).toInt()
    }

    /**
     * Unlike the timer methods, this one passes a parse failure to the caller as ParseException
     * instead of logging it.
     */
    @Throws(ParseException::class)
    fun stringToDate(date: String): Date {
        val simpleDateFormat = SimpleDateFormat(TOURNEY_DATE_FORMAT, Locale.US)
        simpleDateFormat.timeZone = TimeZone.getTimeZone("America/New_York")
        return simpleDateFormat.parse(date)
    }
}
