/*
 * Sends each event to both Firebase Analytics and Amplitude, using one client per backend created
 * at construction. The keyed logEvent converts its property map in one pass into a Bundle for
 * Firebase and a JSONObject for Amplitude. It forwards the event only after every value has
 * converted, while the name-only logEvent sends the event with no properties.
 */
package com.syvavex.base.domain.managers

import android.app.Application
import android.os.Bundle
import com.amplitude.api.Amplitude
import com.amplitude.api.AmplitudeClient
import com.syvavex.base.BaseApplication
import com.syvavex.base.ads.AdManager
import com.syvavex.base.utils.SingletonHolderUtils
import com.google.firebase.analytics.FirebaseAnalytics
import org.json.JSONObject

class AnalyticsManager(application: Application) {

    /**
     * The context comes from BaseApplication.getInstance(), not from the constructor argument,
     * which is used only for Amplitude foreground tracking.
     */
    private var context: BaseApplication = BaseApplication.getInstance()
    private var firebaseAnalytics: FirebaseAnalytics? = null
    private var amplitudeAnalytics: AmplitudeClient? = null

    init {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        // Amplitude is initialized with the key held by BaseApplication and set to track
        // foreground state and session events.
        amplitudeAnalytics =
            Amplitude.getInstance().initialize(context, context.amplitudeKey)
                .enableForegroundTracking(application).trackSessionEvents(true)

        AdManager.getInstance()
    }

    fun logEvent(eventName: String, params: HashMap<String, Any?>) {
        try {
            val amplitudeEvents = JSONObject()
            val args = Bundle()
            for (key in params.keys) {
                val value = params[key]
                // Only String, Int, Float, Boolean and Long are accepted; null, Double and any
                // other type throw. For example, params of level=3 and score=2.5 fail on score
                // because 2.5 is a Double, and because both sends come after the loop, neither
                // backend logs the event.
                when (value) {
                    is String -> {
                        args.putString(key, value)
                        amplitudeEvents.put(key, value)
                    }
                    is Int -> {
                        args.putInt(key, value)
                        amplitudeEvents.put(key, value)
                    }
                    is Float -> {
                        args.putFloat(key, value)
                        amplitudeEvents.put(key, value)
                    }
                    is Boolean -> {
                        args.putBoolean(key, value)
                        amplitudeEvents.put(key, value)
                    }
                    is Long -> {
                        args.putLong(key, value)
                        amplitudeEvents.put(key, value)
                    }
                    else -> {
                        throw Exception("Can't map property for key $key")
                    }
                }
            }

            logFirebaseEvent(eventName, args)
            logAmplitudeEvent(eventName, amplitudeEvents)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun logFirebaseEvent(eventName: String) {
        firebaseAnalytics?.logEvent(eventName, Bundle())
    }

    private fun logFirebaseEvent(eventName: String, args: Bundle) {
        firebaseAnalytics?.logEvent(eventName, args)
    }

    fun logEvent(eventName: String) {
        logFirebaseEvent(eventName)
        logAmplitudeEvent(eventName)
    }

    private fun logAmplitudeEvent(eventName: String?) {
        amplitudeAnalytics?.logEvent(eventName)
    }

    private fun logAmplitudeEvent(eventName: String?, properties: JSONObject) {
        amplitudeAnalytics?.logEvent(eventName, properties)
    }

    /**
     * Sets the user ID on Firebase only; the Amplitude user is left unchanged.
     */
    fun setUserIdFirebase(userId: String){
        firebaseAnalytics?.setUserId(userId)
    }


    companion object :
        SingletonHolderUtils<AnalyticsManager, Application>(::AnalyticsManager)
}
