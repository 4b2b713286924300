/*
 * Sends challenge requests: it posts a note, issues a challenge, changes a challenge's time and
 * withdraws a challenge. Each method reads the user and session from HTTPClient, blank when unset,
 * and builds a new ApiService call. It stores that call in the inherited call field and enqueues
 * it, so unsubscribe() cancels only the most recent request. With a null apiService, nothing is
 * sent and the callback never fires.
 */
package com.syvavex.base.data.network.interactors

import com.syvavex.base.BaseApplication
import com.syvavex.base.Game
import com.syvavex.base.data.network.ApiService
import com.syvavex.base.httpserver.HTTPClient

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody

class ChallengeInteractor internal constructor(private val apiService: ApiService?) :
    BaseInteractor<ResponseBody>() {

    fun postMessage(challengeId: Long, note: String, callback: (ResponseBody?, Throwable?) -> Unit) {
        val session = HTTPClient.getInstance().session ?: ""
        val usr = HTTPClient.getInstance().user ?: ""
        // The note text goes in the mId part, while the constant "note" is sent as a separate
        // part.
        val mId = createRequestBody(note)
        val gameId = createRequestBody(Game.getInstance().gameId.toString())
        val cid = createRequestBody(challengeId.toString())

        call = apiService?.postMessage(
            createRequestBody("1"),
            gameId,
            mId,
            cid,
            createRequestBody("note"),
            createRequestBody(usr),
            createRequestBody(session)
        )

        super.enqueue(callback)
    }

    private fun createRequestBody(s: String): RequestBody {
        // Every multipart field is sent as a plain-text part built from its string value.
        return RequestBody.create(MediaType.parse("text/plain"), s)
    }

    fun createChallenge(opponentId: Long, calendar: Calendar, note: String, callback: (ResponseBody?, Throwable?) -> Unit) {
        val usr = HTTPClient.getInstance().user ?: ""
        val sid = HTTPClient.getInstance().session ?: ""
        // The query encoding turns the spaces into %20, e.g. "2024%20Mar%2005".
        val dateFormat = SimpleDateFormat("yyyy MMM dd", Locale.US)
        // The hour uses the 12-hour "hh" pattern; for example 15:07 gives hour "03", minute "07"
        // and marker "PM".
        val dateFormatHour = SimpleDateFormat("hh", Locale.US)
        val dateFormatMinute = SimpleDateFormat("mm", Locale.US)
        // Locale.US keeps month names and the AM/PM marker in English whatever the device locale.
        val dateFormatAm = SimpleDateFormat( "a", Locale.US)

        val currentDate = dateFormat.format(calendar.time)
        val hour = dateFormatHour.format(calendar.time)
        val minute = dateFormatMinute.format(calendar.time)
        val amPm = dateFormatAm.format(calendar.time)

        // The server address is passed as a parameter, built from BaseApplication.host with port
        // 15040 appended.
        call = apiService?.createChallenge(
                "issue",
                usr,
                sid,
                Game.getInstance().gameId.toString(),
                BaseApplication.host("203.0.113.10") + ":15040",
                currentDate,
                hour,
                minute,
                amPm,
                opponentId.toString(),
                note,
                "1")

        super.enqueue(callback)
    }

    /**
     * Splits the new time the same way as createChallenge, and passes the user and session twice,
     * in separate parameters.
     */
    fun changeChallenge(challengeId: Long, calendar: Calendar, callback: (ResponseBody?, Throwable?) -> Unit) {
        val usr = HTTPClient.getInstance().user ?: ""
        val sid = HTTPClient.getInstance().session ?: ""
        val dateFormat = SimpleDateFormat("yyyy MMM dd", Locale.US)
        val dateFormatHour = SimpleDateFormat("hh", Locale.US)
        val dateFormatMinute = SimpleDateFormat("mm", Locale.US)
        val dateFormatAm = SimpleDateFormat( "a", Locale.US)

        val currentDate = dateFormat.format(calendar.time)
        val hour = dateFormatHour.format(calendar.time)
        val minute = dateFormatMinute.format(calendar.time)
        val amPm = dateFormatAm.format(calendar.time)

        call = apiService?.changeChallenge(
                "chng_time",
                usr,
                sid,
                Game.getInstance().gameId.toString(),
                challengeId.toString(),
                currentDate,
                hour,
                minute,
                amPm,
                usr,
                sid,
                "1")

        super.enqueue(callback)
    }

    fun drawChallenge(chid: Long, callback: (ResponseBody?, Throwable?) -> Unit)
    {
        val session = HTTPClient.getInstance().session ?: ""
        val usr = HTTPClient.getInstance().user ?: ""

        // Sends the "withdraw" action for challenge chid, again passing the user and session
        // twice.
        call = apiService?.drawChallenge(
                "withdraw",
                usr,
                session,
                Game.getInstance().gameId.toString(),
                chid.toString(),
                usr,
                session,
                "1"
        )

        super.enqueue(callback)
    }
}
