/*
 * Receives the broadcast that follows the user's pick in the share chooser, and logs a
 * share_complete analytics event naming the package of the chosen app.
 */
package com.syvavex.base

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/** Told by the referral share chooser which app the user picked; logs it as the end of the share. */
class ShareReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val chosen = intent.getParcelableExtra<ComponentName>(Intent.EXTRA_CHOSEN_COMPONENT)
        FirebaseAnalytics.getInstance(context).logEvent("share_complete", Bundle().apply {
            // Null when the broadcast carries no chosen component; the event is still logged.
            putString("share_app", chosen?.packageName)
        })
    }
}
