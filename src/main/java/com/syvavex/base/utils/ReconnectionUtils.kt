/*
 * Runs a countdown on the main thread that calls back every second, asks for a reconnect after
 * each of four waits, then reports finish; starting again first cancels the countdown already
 * running.
 */
package com.syvavex.base.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ReconnectionUtils {
    private var timerJob: Job? = null

    interface ReconnectionEvents {
        fun onTick(remainSeconds: Int)
        fun onReconnect()
        fun onFinish()
    }

    fun getReconnectionTimer(reconnectionEvents: ReconnectionEvents) {
        // Cancelling first keeps at most one timer running per instance.
        stopReconnectionTimer()

        timerJob = CoroutineScope(Dispatchers.Main).launch {
            for (reconnectionAttempt in 0 until RECONNECTION_ATTEMPTS_COUNT) {
                // first attempt after one second, then 15 seconds per attempt number
                val secondsFirst = (reconnectionAttempt * 15).let {
                    // The waits come to 1, 15, 30 and 45 seconds, 91 seconds in all.
                    if (it == 0) {
                        reconnectionAttempt + 1
                    } else {
                        it
                    }
                }

                for (i in secondsFirst downTo 1) {
                    delay(1000)
                    // Reports the seconds left, so the last tick of each wait sends 0.
                    reconnectionEvents.onTick(i - 1)
                }

                reconnectionEvents.onReconnect()
            }

            reconnectionEvents.onFinish()
        }
    }

    fun stopReconnectionTimer() {
        timerJob?.let { timerJob ->
            if (timerJob.isActive) {
                timerJob.cancel()
            }
        }
    }

    companion object {
        private const val RECONNECTION_ATTEMPTS_COUNT = 4
    }
}
