/*
 * Reads and writes a per-player-name flag in RatePreference and shows a dialog whose positive
 * button opens the app's store page. showRate never checks the flag itself, so callers consult
 * isNeedShowRate before it and clear the flag with setIsNeedShowRate.
 */
package com.syvavex.base.domain.managers

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import com.syvavex.base.R
import com.syvavex.base.data.preferences.RatePreference

/**
 * Asks the player to rate the game in the store; whether to ask is kept per player name in
 * RatePreference.
 */
class RateManager {

    companion object {
        /**
         * One shared instance, created on the first getInstance call; Kotlin's lazy is
         * synchronized by default.
         */
        private val rateManager by lazy { RateManager() }

        @JvmStatic
        fun getInstance() = rateManager
    }

    fun isNeedShowRate(name: String): Boolean = RatePreference.instance.getIsNeedShowRate(name)

    fun setIsNeedShowRate(isNeed: Boolean, name: String) = RatePreference.instance.setIsNeedShowRate(isNeed, name)

    fun showRate(activity: Activity?) {
        // A null or finishing activity gets no dialog, since a dialog cannot attach to a window
        // that is going away.
        if (activity == null || activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle(R.string.rate_title)
            .setMessage(R.string.rate_message)
            .setPositiveButton(R.string.rate_button) { _, _ ->
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + activity.packageName))
                )
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
