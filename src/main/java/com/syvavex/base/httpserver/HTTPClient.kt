/*
 * Keeps the logged-in user's session state as one lazily created instance and copies the session
 * and user name onto the TCP client from the connect manager. Assigning a non-null session clears
 * the balance-change flag and schedules refreshBalanceRunnable on the main looper. Each run
 * fetches the account through AccountInteractor and re-posts itself 30 seconds later while both
 * user and session are non-null. refreshBalance compares the fetched balance with currentUserInfo.
 * A drift over 0.5 sets the flag and posts a reconnect dialog, and the new balance and level are
 * then written to currentUserInfo and the TCP client's current player.
 */
package com.syvavex.base.httpserver

import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import com.syvavex.base.BaseApplication
import com.syvavex.base.Messenger
import com.syvavex.base.R
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.AccountInteractor
import com.google.firebase.crashlytics.FirebaseCrashlytics

class HTTPClient {
    var session: String? = null
        set(session) {
            // Setting null does not cancel a pending run; the queued runnable sees the null
            // session on its next run and stops rescheduling.
            field = session
            // The TCP client can be null, and then the session is only kept here.
            client?.session = session
            balanceChangedSignificantly = false
            // a session is set at login: the balance watch runs while it lasts
            if (session != null) startBalanceAutorefresh()
        }

    private val client = BaseApplication.getInstance().connectManager.tcpClient

    var currentUserInfo: HTTPUserInfo? = HTTPUserInfo()

    var isRegistrationComplete = false
        private set

    private val api = NetworkClient.getInstance().api
    private val accountInteractor = AccountInteractor(api)

    var user: String? = null
        set(user) {
            field = user
            client?.usr = user
        }
    var userId: Long = 0
        private set
    var password: String? = null

    var isPhoneConfirmed = false
        private set
    var isEmailConfirmed = false
        private set

    // Re-reads the balance every 30 seconds while a user session exists
    private val refreshBalanceRunnable: Runnable = object : Runnable {
        override fun run() {
            // When either value is null the chain ends for good until startBalanceAutorefresh
            // posts it again.
            if (user != null && session != null) {
                refreshBalance()
                mainLoopHandler.postDelayed(this, 30000)
            }
        }
    }

    fun setEmailConfirmed(emailConfirmed: String) {
        // Only the exact string "Y" gives true; any other value, "y" included, gives false.
        this.isEmailConfirmed = emailConfirmed == "Y"
    }

    fun setEmailConfirmed(emailConfirmed: Boolean) {
        this.isEmailConfirmed = emailConfirmed
    }

    fun setRegistrationComplete(registrationComplete: Boolean) {
        this.isRegistrationComplete = registrationComplete
    }

    fun setPhoneConfirmed(phoneConfirmed: String) {
        this.isPhoneConfirmed = phoneConfirmed == "Y"
    }

    val userConfirmed: Boolean
        get() = isPhoneConfirmed || isEmailConfirmed

    fun setUserId(userId: Long) {
        this.userId = userId
    }

    fun setNeedsSignature(needsSignature: Boolean) {
        this.needsSignature = needsSignature
    }

    fun needsSignature(): Boolean {
        return needsSignature
    }

    var isVIP = false
        private set

    fun setVIP(vip: Boolean) {
        isVIP = vip
    }

    var isGuestPlayer = false
        private set

    fun setGuestPlayer(guestPlayer: Boolean) {
        isGuestPlayer = guestPlayer
    }

    private var needsSignature = false

    /**
     * Set by refreshBalance on a drift over 0.5 or by setBalanceDidChange, and cleared on every
     * session assignment.
     */
    private var balanceChangedSignificantly = false

    fun setBalanceDidChange(balanceDidChange: Boolean) {
        balanceChangedSignificantly = balanceDidChange
    }

    fun didBalanceChange(): Boolean {
        return balanceChangedSignificantly
    }

    fun startBalanceAutorefresh() {
        // Removing first leaves at most one pending run, so setting the session repeatedly does
        // not stack parallel refresh chains.
        mainLoopHandler.removeCallbacks(refreshBalanceRunnable)
        mainLoopHandler.postDelayed(refreshBalanceRunnable, 30000)
    }

    fun refreshBalance() {
        // A null result leaves every stored value unchanged.
        accountInteractor.getAccount { result, error ->
            if (result != null) {
                var totalBalance = 0.0f
                var advLevel = 0
                // If reading the response throws, the catch keeps the stored balance and level
                // instead of zeroing them.
                try {
                    totalBalance = result.acctValue?.toFloat() ?: 0.0f
                    advLevel = result.advLevel ?: 0
                } catch (e: Exception) {
                    totalBalance =
                        if (currentUserInfo == null) 0.0f else currentUserInfo?.accountBalance ?: 0.0f
                    advLevel = if (currentUserInfo == null) 0 else currentUserInfo?.advLevel ?: 0
                }
                // With no currentUserInfo the drift check is skipped and only the player is
                // updated.
                if (currentUserInfo != null) {
                    // Stored 10.0 and fetched 10.4 gives 0.4, so no dialog; fetched 10.6 gives
                    // 0.6, which sets the flag and shows the dialog. The stored value is
                    // overwritten either way, so the next poll compares against the newest
                    // balance.
                    if (Math.abs(
                            totalBalance - (currentUserInfo?.accountBalance ?: 0.0f)
                        ) > 0.5f
                    ) {
                        balanceChangedSignificantly = true
                        showReconnectionRequaredDialog()
                    }
                    currentUserInfo?.accountBalance = totalBalance
                    currentUserInfo?.advLevel = advLevel
                }
                val currentPlayer = client?.dataProvider?.currentPlayer
                if (currentPlayer != null) {
                    currentPlayer.ticketBalance = totalBalance
                    currentPlayer.advLevel = advLevel
                }
            }
        }
    }

    companion object {
        /**
         * Shared main-looper handler, so each refresh run is posted to the UI thread.
         */
        private val mainLoopHandler = Handler(Looper.getMainLooper())

        /**
         * Renames the JVM getter so it does not clash with getInstance().
         */
        @get:JvmName("instanceValue")
        val instance: HTTPClient by lazy {
            HTTPClient()
        }

        @JvmStatic
        fun getInstance() = instance

        fun showReconnectionRequaredDialog() {
            val builder = Messenger.MessageBuilder()
            builder.setTitle(BaseApplication.getInstance().getString(R.string.warning))
            builder.setMessage(
                BaseApplication.getInstance().getString(R.string.reconnection_balance_outdated)
            )
            builder.addOption(BaseApplication.getInstance().getString(R.string.menu_reconnect),
                DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
                    try {
                        FirebaseCrashlytics.getInstance()
                            .log("Set 'ok' in dialog from http client: 'Account balance changed. Please reconnect'")

                        // The reconnect goes through the connect manager's current TCP client, and
                        // a null client or module makes it do nothing.
                        BaseApplication.getInstance().connectManager.tcpClient?.connectionModule?.reconnect()
                    } catch (e: Exception) {
                    }
                })
            // Cancel has no listener and only dismisses the dialog.
            builder.addOption(BaseApplication.getInstance().getString(R.string.cancel), null)
            Messenger.getInstance().postMessage(builder.create())
        }
    }



}
