/*
 * Base for the app's screens: it keeps the foreground screen in one static field, links each
 * resumed screen to the shared connection state model, and sends the user to the login screen when
 * the connection drops. onResume registers a connection listener and makes this activity current.
 * onPause clears the current activity only if it is still this one. Connection states start the
 * reconnection timer, stop it once connected, or switch to login on disconnect. onCreate also
 * starts a remote config fetch and stores the analytics manager in a static field that every
 * activity shares.
 */
package com.syvavex.base

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.media.AudioManager
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.syvavex.base.authorization.activities.LoginActivity
import com.syvavex.base.domain.managers.AnalyticsManager
import com.syvavex.base.game.model.ConnectionStateModel.OnChangeConnectionStateListener
import com.syvavex.base.game.model.ConnectionStateModel.STATE
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.purchaseTickets.TicketPurchase
import com.syvavex.base.ui.navigators.ActivityNavigator
import com.syvavex.base.utils.ReconnectionUtils
import com.syvavex.base.utils.ReconnectionUtils.ReconnectionEvents
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.lang.ref.WeakReference
import java.util.LinkedList

abstract class BaseActivity : AppCompatActivity() {

    /**
     * Read from the application singleton when the activity is constructed, so the application
     * instance must already exist.
     */
    val connectManager = BaseApplication.instance.connectManager

    private val connectionStateModel = connectManager.stateModel

    /**
     * Each activity owns its own reconnection timer helper, so stopping it affects only this
     * screen.
     */
    private val reconnectionUtils = ReconnectionUtils()

    companion object {

        // Setting the current activity notifies all registered listeners
        @JvmStatic
        @get:JvmName("currentActivityValue")
        var currentActivity: BaseActivity? = null
            // Only onResume and onPause can assign this. Listeners run in the order they were
            // added, and a non-null activity is passed on as AppCompatActivity.
            private set(activity) {
                field = activity
                if (currentActivity != null) {
                    for (listener in listeners) {
                        listener.onActivityDidAppear(activity as AppCompatActivity)
                    }
                } else {
                    for (listener in listeners) {
                        listener.onActivityDidDisappear()
                    }
                }
            }

        @JvmStatic
        fun getCurrentActivity() = currentActivity

        // One static list shared by all activities. Adding the same listener twice makes it run
        // twice, and remove drops only the first match.
        private val listeners: LinkedList<OnCurrentActivityChangedListener> = LinkedList()

        @JvmStatic
        var analyticsManager: AnalyticsManager? = null

        // Intent extra key that tells the login screen whether the switch came from a disconnect.
        const val IS_NEEDED_TO_SHOW_DISCONNECT_INFO = "is_needed_to_show_disconnect_info"

        const val CUR_TCP_CLIENT_ID = "com.syvavex.base.cur_tcp_client_id"

        @JvmStatic
        fun addOnCurrentActivityChangedListener(listener: OnCurrentActivityChangedListener) {
            listeners.add(listener)
        }

        @JvmStatic
        fun removeOnCurrentActivityChangedListener(listener: OnCurrentActivityChangedListener) {
            listeners.remove(listener)
        }

    }

    abstract fun isAuthorizationRequires(): Boolean

    lateinit var firebaseRemoteConfig: FirebaseRemoteConfig
        protected set

    /**
     * Hook run on every CONNECTED_STATE update for as long as this activity's listener is
     * registered.
     */
    open fun onAfterConnect() {}

    /**
     * A new navigator is created on each access.
     */
    val navigator: ActivityNavigator
        get() = ActivityNavigator(this)

    private lateinit var listener: OnChangeConnectionStateListener

    /**
     * Set by switchToLoginScreen so that a login switch requested while no activity was current
     * still happens on this activity's next resume.
     */
    private var needSwitchToLoginScreen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFormat(PixelFormat.RGBA_8888)
        // Hardware volume keys adjust the music stream while this screen is shown.
        volumeControlStream = AudioManager.STREAM_MUSIC
        getFirebaseRemoteConfigInstance()
        getAnalyticsInstance()
    }

    private fun setConnectionStateListener() {
        // The listener is kept in a field because the model holds only a WeakReference to it.
        // Without this strong reference the listener could be garbage-collected and stop receiving
        // states.
        listener = object : OnChangeConnectionStateListener {
            override fun onStateUpdate(state: STATE) {
                when (state) {
                    STATE.RECONNECT_STATE -> {
                        FirebaseCrashlytics.getInstance()
                            .log("BaseActivity RECONNECT_STATE : launchReconnection")
                        launchReconnection()
                    }
                    STATE.CONNECTED_STATE -> {
                        hideReconnectionDialog()
                        onAfterConnect()
                    }
                    STATE.DISCONNECTED_STATE -> {
                        switchToLogin()
                    }
                    else -> {
                    }
                }
            }
        }
        // The key includes this instance's string form, so each activity has its own entry.
        // Registering again on every resume replaces the entry under the same key.
        connectionStateModel.listeners["ConnectionStateModel_listener$this"] = WeakReference(listener)
    }

    private fun unBind() {
        // Uses the same key as registration. It is only called from onDestroy, so a paused or
        // stopped activity still reacts to state changes.
        connectionStateModel.listeners.remove("ConnectionStateModel_listener$this")
    }

    private fun getFirebaseRemoteConfigInstance() {
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)

        // A minimum fetch interval of 0 seconds asks for fresh values on every fetch. Until a
        // fetch succeeds and is activated, the XML defaults apply.
        val cacheExpiration: Long = 0
        firebaseRemoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) firebaseRemoteConfig.activate()
                }
    }

    private fun getAnalyticsInstance() {
        analyticsManager = AnalyticsManager.getInstance(application)
    }

    fun logEvent(eventName: String) {
        if (analyticsManager != null) {
            analyticsManager!!.logEvent(eventName)
        }
    }

    override fun onResume() {
        super.onResume()
        setConnectionStateListener()
        currentActivity = this
        if (needSwitchToLoginScreen) {
            switchToLogin()
        }
    }

    override fun onPause() {
        // The identity check keeps a newer resumed activity from being cleared when an older one
        // pauses after it.
        if (currentActivity === this) {
            currentActivity = null
        }
        super.onPause()
    }

    open fun hideReconnectionDialog() {
        reconnectionUtils.stopReconnectionTimer()
    }

    open fun launchReconnection() {

        // Ticks are ignored. Each reconnect event asks the connect manager to retry. On finish the
        // timer stops, and the reconnection container is hidden if this layout has one.
        reconnectionUtils.getReconnectionTimer(object : ReconnectionEvents {

            override fun onTick(remainSeconds: Int) {}

            override fun onReconnect() {
                connectManager.attemptToReconnect()
            }

            override fun onFinish() {
                reconnectionUtils.stopReconnectionTimer()
                findViewById<LinearLayout>(R.id.auto_reconnection_container)?.visibility = View.GONE
            }
        })
    }

    interface OnCurrentActivityChangedListener {
        fun onActivityDidAppear(currentActivity: AppCompatActivity)
        fun onActivityDidDisappear()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Every configuration change requests sensor-driven landscape again.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }


    /**
     * The disconnected flag is passed to the login screen. The session is cleared before the login
     * screen starts, and finish removes this screen from the stack.
     */
    open fun switchToLogin(disconnected: Boolean = true)  {
        FirebaseCrashlytics.getInstance()
            .log("switchToLogin in BaseActivity")
        needSwitchToLoginScreen = false
        val loginIntent = Intent(this, LoginActivity::class.java)
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(IS_NEEDED_TO_SHOW_DISCONNECT_INFO, disconnected)
        resetUserAndSession()
        startActivity(loginIntent)
        finish()
    }

    private fun resetUserAndSession() {
        HTTPClient.getInstance().session = null
        HTTPClient.getInstance().user = null
    }

    /**
     * Delegates to whichever activity is current, which need not be this one. The pending flag is
     * set on this instance only.
     */
    fun switchToLoginScreen() {
        needSwitchToLoginScreen = true
        if (currentActivity != null) {
            currentActivity!!.switchToLogin()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unBind()
        hideReconnectionDialog()
        // Every destroyed activity closes the shared ticket purchase connection.
        TicketPurchase.getInstance().closeConnection()
    }

}
