/*
 * Runs one login attempt. It builds a request from either a login with password or session or a
 * social-network token, sends it through LoginInteractor, and turns the answer into state on the
 * HTTPClient singleton, the user info, push topics and the next screens. launch is the entry
 * point: requestLogin hands the response back to launch's lambda. A failure shows a dialog and
 * reports onLoginFailed. A success runs createClient, getUserInfo and checkPager, then checkBonus,
 * checkDisturb and checkRegistrationComplete in that order. That last step may call
 * onLoginComplete, which reads the host, port, pager and bonus fields the earlier steps filled.
 * The listener hears onLoginStarted first and onLoginCancelled after every response.
 */
package com.syvavex.base.authorization

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.text.TextUtils
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.syvavex.base.BaseActivity
import com.syvavex.base.BaseApplication
import com.syvavex.base.Game
import com.syvavex.base.Messenger
import com.syvavex.base.Mode
import com.syvavex.base.R
import com.syvavex.base.ads.AdManager
import com.syvavex.base.authorization.activities.DisturbActivity
import com.syvavex.base.data.model.login.LoginRequest
import com.syvavex.base.data.model.login.LoginResponse
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.LoginInteractor
import com.syvavex.base.data.preferences.LoginPreference
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.httpserver.HTTPUserInfo
import com.syvavex.base.model.Player
import com.syvavex.base.pager.Challenge
import com.syvavex.base.pager.PagerMessage
import com.google.firebase.messaging.FirebaseMessaging
import com.zenberel.utils.Log
import com.zenberel.utils.MessageBox
import com.zenberel.utils.UDID

import java.net.URLEncoder

/**
 * Each constructor fills only the fields that its path in requestLogin reads; all other fields
 * keep their defaults until the response is handled.
 */
class LoginTask {

    /**
     * Callbacks from launch and onLoginComplete. onLoginComplete is only called with true or
     * false, never null: false means the pager screen was started.
     */
    interface OnLoginListener {
        fun onLoginStarted()
        fun onLoginComplete(needStartMainHall: Boolean?)
        fun onLoginFailed()
        fun onLoginCancelled()
    }

    /**
     * TCP client read once when the task is built. activateConnection points it at the host and
     * port from the response; every use goes through ?., so a null client skips the connection.
     */
    private val client = BaseApplication.getInstance().connectManager.tcpClient

    private var context: Context? = null
    private var login: String? = null
    private var passwd: String? = null
    /**
     * Picks the credential fields in requestLogin: 0 sends usr with a password or session, 1 and 2
     * send the token with a second value, and 3 and 4 send the token alone. Any other value sends
     * no credentials.
     */
    private var socNetworkId = 0
    private var token: String? = null
    private var tokenSecret: String? = null
    private var uuid: String? = null
    private var session: String? = null
    private var listener: OnLoginListener? = null
    /**
     * hasBonus and hasDisturb turn true only for a non-empty string in the response, and
     * onLoginComplete reads them to open extra screens.
     */
    private var hasBonus = false
    private var bonusExpiration: String? = null
    private var hasDisturb = false
    private var disturbMessage: String? = null
    private var registrationComplete = false
    private var host: String? = null
    private var port = 0
    /**
     * A value of -1 marks registration as complete in checkRegistrationComplete; a missing value
     * leaves 0, which does not.
     */
    private var tries = 0

    private val apiService = NetworkClient.getInstance().api
    private val loginInteractor = LoginInteractor(apiService)

    /**
     * Token-based login. login, passwd and session stay null, so createClient stores a null
     * password on the client.
     */
    constructor(context: Context, socialNetworkId: Int, token: String?, tokenSecret: String?,
                uuid: String?, listener: OnLoginListener?) {
        this.context = context
        this.socNetworkId = socialNetworkId
        this.token = token
        this.tokenSecret = tokenSecret
        this.uuid = uuid
        this.listener = listener
    }

    /**
     * socNetworkId stays 0 here, so requestLogin sends usr with the password, or the session id
     * when the password is empty.
     */
    constructor(context: AppCompatActivity, login: String?, password: String?, session: String?,
                listener: OnLoginListener?) {
        this.context = context
        this.login = login
        this.passwd = password
        this.session = session
        this.listener = listener
    }

    /**
     * callbackError runs only for codes 22 and 23 when the response also has a descr; every other
     * failure reaches only the listener.
     */
    fun launch(callbackError: (() -> Unit)? = null) {
        listener?.onLoginStarted()
        requestLogin { result ->
            if (result == null) {
                showConnectionProblemsDialog()
            } else if ((result.code
                    ?: 0) > 0 || result.session == null || result.session.isEmpty()) {
                // Reaching this point means code > 0, or a null or empty session. For example,
                // code 0 with session "" still fails, and it shows the connection error only when
                // descr is set.
                val code = result.code ?: 0
                if (code == 2) {
                    MessageBox.show(R.string.error, R.string.login_session_expired)
                } else if (code == 75) {
                    showUpdateDialog(context, result.google_play)
                } else if (result.descr != null) {
                    val message: String
                    message = if (code == 22 || code == 23) {
                        context!!.getString(R.string.login_error_auth)
                    } else {
                        context!!.getString(R.string.login_connection_error)
                    }
                    MessageBox.show(R.string.error, message)

                    if (code == 22 || code == 23) {
                        callbackError?.let {
                            it.invoke()
                        }
                    }
                }
                // This runs for every failed response, including the ones above that showed no
                // message.
                listener?.onLoginFailed()
            } else {
                // A missing status gives 0, so every flag check in getUserInfo comes out false.
                val statusFlags = result.status ?: 0L
                // createClient must run before getUserInfo, which reads currentUserInfo and user
                // from the same singleton client.
                val session = createClient(result)
                // The mode is asked for the user and session just set; its answer comes later.
                Mode.refreshMode()
                val userInfo = getUserInfo(session, result, statusFlags)
                userInfo.advLevel = result.advLevel ?: 0
                AdManager.setAdUserStatus(userInfo.advLevel)

                // These three branches cover every case. With neither flag, the player gets "All".
                // A money player gets the ticket topics whether VIP or not. A VIP who is not a
                // money player gets the no-ticket topic and leaves the ticket topic.
                if (!userInfo.isVip && !userInfo.isMoneyPlayer) {
                    BaseActivity.analyticsManager?.logEvent("player_is_registered")
                    FirebaseMessaging.getInstance().subscribeToTopic("All")
                } else if (userInfo.isMoneyPlayer) {
                    BaseActivity.analyticsManager?.logEvent("player_is_tickets")
                    FirebaseMessaging.getInstance().subscribeToTopic("All")
                    FirebaseMessaging.getInstance().subscribeToTopic("Tickets_Player")
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("No_Tickets_Player")
                } else if (userInfo.isVip && !userInfo.isMoneyPlayer) {
                    BaseActivity.analyticsManager?.logEvent("player_is_vip")
                    FirebaseMessaging.getInstance().subscribeToTopic("All")
                    FirebaseMessaging.getInstance().subscribeToTopic("No_Tickets_Player")
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("Tickets_Player")
                }
                // Only money players force FULL mode here; other players keep the mode until the
                // answer of Mode.refreshMode sets it.
                if (userInfo.isMoneyPlayer)
                    Mode.setCurrentMode(Mode.FULL)

                // Only the exact string "1" bans the player; any other value or null does not.
                val banned = result.stop != null && result.stop.equals("1")

                // This runs before the ban check so that a banned player with pager content sees
                // the pager screen instead of the ban message. A banned login reaches neither
                // onLoginComplete nor onLoginFailed.
                checkPager(result)

                if (banned) {
                    if (hasPagerMessages) {
                        (context as BaseActivity).navigator.startPagerActivity(messages, challenges)
                    } else {
                        MessageBox.show(R.string.error, R.string.LOGIN_BANNED)
                    }
                } else {
                    // Bonus and disturb must be recorded first, because checkRegistrationComplete
                    // may call onLoginComplete, which reads them.
                    checkBonus(result)
                    checkDisturb(result)
                    checkRegistrationComplete(result)
                }
            }
            // Reached after every response, so the listener hears this after onLoginFailed or
            // onLoginComplete too.
            listener?.onLoginCancelled()
        }
    }

    /**
     * Sets each boolean by masking flags with one Player.Flag bit. For example, flags holding only
     * the VIP bit give isVip true and isBadGuy, isBonusTickets and isCanSendLogs false. The VIP
     * state is mirrored onto the client.
     */
    private fun getUserInfo(client: HTTPClient, result: LoginResponse, flags: Long): HTTPUserInfo {
        val info = client.currentUserInfo
        info?.accountBalance = result.acctValue?.toFloat()
        info?.userName = client.user

        // correct all fields from flags
        info?.isBadGuy = (flags and Player.Flag.BADGUY.value.toLong()) > 0
        info?.isBonusTickets = (flags and Player.Flag.PROMO.value.toLong()) > 0
        info?.isVip = (flags and Player.Flag.VIP.value.toLong()) > 0
        client.setVIP(info?.isVip ?: false)

        info?.isCanSendLogs = (flags and Player.Flag.ANDRDEBUG.value.toLong()) > 0

        info?.uid = result.userId
        info?.flags = flags

        // With a null currentUserInfo, the ?. writes above are skipped and this !! throws.
        return info!!
    }

    /**
     * Overwrites the shared HTTPClient singleton with this response, so it replaces any earlier
     * session, user and password.
     */
    private fun createClient(result: LoginResponse): HTTPClient {
        val client = HTTPClient.getInstance()
        client.session = result.session
        client.user = result.usr
        // Only isGuestPlayer == 1 marks a guest; null or any other number does not.
        client.setGuestPlayer(result.isGuestPlayer != null && result.isGuestPlayer == 1)
        client.password = passwd
        client.setUserId(result.userId?.toLong() ?: 0L)

        // Signing is needed unless signNeeded is 0: 1 gives true, while 0 or null give false.
        if (result.signNeeded != null) {
            client.setNeedsSignature(!(result.signNeeded != null && result.signNeeded == 0))
        } else {
            client.setNeedsSignature(false)
        }

        // Both flags start false; checkRegistrationComplete later sets them from tries or the
        // verification fields.
        client.setEmailConfirmed(false)
        client.setRegistrationComplete(false)

        return client
    }

    /**
     * Does nothing without a context. The positive button sends the player to the given url
     * through openMarket, and the neutral button only closes the dialog.
     */
    private fun showUpdateDialog(context: Context?, url: String?) {
        if (context == null) {
            return
        }
        val dlg = android.app.AlertDialog.Builder(context)
        dlg.setTitle(R.string.login_old_version_title)
        dlg.setMessage(R.string.login_old_version_message)
        dlg.setPositiveButton(R.string.login_old_version_ok) { dialog, which -> openMarket(context, url) }
        dlg.setNeutralButton(R.string.login_old_verison_cancel, null)
        dlg.show()
    }


    /**
     * Throws if context is null; otherwise it shows the dialog and reports the failure to the
     * listener.
     */
    private fun showConnectionProblemsDialog() {
        showConnectionProblemsDialog(context!!)
        listener?.onLoginFailed()
    }

    /**
     * The local uuid is the device id from UDID, sent as udid. It is separate from this.uuid,
     * which only the path for socNetworkId 2 sends.
     */
    private fun requestLogin(callback: (LoginResponse?) -> Unit) {
        val game_id = Game.getInstance().gameId.toString()
        val game_version = Game.getInstance().appIdentifier
        val locale = BaseApplication.getInstance().getString(R.string.locale)
        val uuid = UDID.id()

        val request = LoginRequest(
            `do` = LOGIN_ACTION,
            game_id = game_id,
            app = game_version,
            lang = locale,
            udid = uuid
        )

        when (socNetworkId) {
            0 -> {
                request.usr = login
                // A non-empty password wins over the session id; only one of the two is sent.
                if (!TextUtils.isEmpty(passwd)) {
                    request.password = passwd
                } else {
                    request.sid = session
                }
            }
            1 -> {
                request.twittertoken = token
                request.twittersecret = tokenSecret
            }
            2 -> {
                request.firebasetoken = token
                request.uuid = this.uuid
            }
            3 -> request.googletokenid = token
            4 -> request.fbtoken = token
        }

        // The callback always runs, with a null response on failure; the error is logged only when
        // logging is enabled.
        loginInteractor.login(request) { response, e ->
            if (e != null && Log.LOG_ENABLED) {
                Log.e("Failed to login")
                Log.e("Error = ${e.message}")
            }
            callback(response)
        }
    }

    /**
     * Filled by checkPager and passed together to startPagerActivity from launch or
     * onLoginComplete.
     */
    private val messages = ArrayList<PagerMessage>()
    private val challenges = ArrayList<Challenge>()
    private var hasPagerMessages = false

    /**
     * Copies every message, but only the challenges related to the current game. For example, two
     * messages and no matching challenge still set hasPagerMessages. If parsing throws, entries
     * already added stay and the exception is only logged.
     */
    private fun checkPager(result: LoginResponse) {
        try {
            result.pager?.messages?.let { messages ->
                for (msg in messages) {
                    this.messages.add(msg)
                }
            }

            result.pager?.challenges?.let { challenges ->
                for (ch in challenges) {
                    if (ch.isRelatedToCurrentGame) {
                        this.challenges.add(ch)
                    }
                }
            }

            if (this.challenges.size > 0 || this.messages.size > 0) {
                hasPagerMessages = true
            }
        } catch (e: Exception) {
            if (Log.LOG_ENABLED) {
                Log.e("Cannot parse pager messages")
                e.printStackTrace()
            }
        }
    }

    /**
     * An empty bonus string is stored, but hasBonus stays false, so no promotion screen opens.
     */
    private fun checkBonus(result: LoginResponse) {
        if (result.bonus != null) {
            bonusExpiration = result.bonus
            if (!TextUtils.isEmpty(bonusExpiration)) hasBonus = true
        }
    }

    /**
     * Works like checkBonus: only a non-empty disturb string sets hasDisturb.
     */
    private fun checkDisturb(result: LoginResponse) {
        if (result.disturb != null) {
            disturbMessage = result.disturb
            if (!TextUtils.isEmpty(disturbMessage)) hasDisturb = true
        }
    }

    /**
     * A tries value of -1 completes the login at once. Otherwise the client decides from
     * mailVerified and phoneVerified. If the user is not confirmed and not a guest, the
     * verification dialog is shown and the login fails.
     */
    private fun checkRegistrationComplete(result: LoginResponse) {
        // host and port must be set here, before any call to onLoginComplete, because
        // activateConnection reads them.
        setHost(result)
        setPort(result)
        setTries(result)

        registrationComplete = tries == -1

        val clientInstance = HTTPClient.getInstance()
        if (registrationComplete) {
            clientInstance.setRegistrationComplete(registrationComplete)
            clientInstance.setEmailConfirmed(registrationComplete)
            onLoginComplete()
        } else {
            clientInstance.setEmailConfirmed(result.mailVerified ?: "")
            clientInstance.setPhoneConfirmed(result.phoneVerified ?: "")
            if (clientInstance.userConfirmed) {
                // registrationComplete is false in this branch, so the client's flag stays false
                // even though the user is confirmed.
                clientInstance.setRegistrationComplete(registrationComplete)
                onLoginComplete()
            } else if (clientInstance.isGuestPlayer) {
                onLoginComplete()
            } else {
                showVerifiedEmailDialog(context)
                listener?.onLoginFailed()
            }
        }
    }

    /**
     * A missing tries value leaves 0, which counts as not complete.
     */
    private fun setTries(result: LoginResponse) {
        try {
            tries = result.tries ?: 0
        } catch (e: NumberFormatException) {
            Log.w("No tries flag in login response")
        }
    }

    /**
     * A non-zero test port overrides the response. Otherwise "7000" gives 7000, while a
     * non-numeric port leaves the earlier value and only logs a warning.
     */
    private fun setPort(result: LoginResponse) {
        val testPort = BaseApplication.getInstance().testGamePort
        if (testPort != 0) {
            port = testPort
        } else {
            try {
                result.port?.let {
                    port = Integer.parseInt(result.port)
                }
            } catch (e: NumberFormatException) {
                Log.w("No port in login response")
            }

        }
    }

    private fun setHost(result: LoginResponse) {
        host = result.host
    }

    /**
     * Sends the session broadcast, connects, then opens screens in turn: change-login or main
     * hall, then pager, promotion and disturb. An exception from connecting or navigating shows an
     * error but does not stop the later screens or the listener call.
     */
    private fun onLoginComplete() {
        Log.i("ON LOGIN COMPLETE")

        sendBroadcast()
        val navigator = (context as BaseActivity).navigator

        var needStartMainHall = true

        try {
            val user = HTTPClient.getInstance().user
            // A user name starting with '*', such as "*abc", opens the change-login screen with
            // the connection data. Other names open the main hall only after a social login.
            if (null != user && user.isNotEmpty() && user[0] == '*') {
                activateConnection()
                navigator.startChangeLoginActivity(
                    host, port, socNetworkId, token, tokenSecret
                )
            } else {
                activateConnection()
                if (LoginPreference.getInstance().getIsLoginWithSocial())
                    navigator.startMainHallActivity(false)
            }
        } catch (e: Exception) {
            MessageBox.show(R.string.error, R.string.login_connection_error)
        }

        if (hasPagerMessages) {
            needStartMainHall = false
            navigator.startPagerActivity(messages, challenges)
        }

        if (hasBonus) {
            navigator.startPromotionActivity(bonusExpiration)
        }

        if (hasDisturb) {
            // The disturb text is passed to DisturbActivity as an HTML extra.
            context?.startActivity(Intent(context, DisturbActivity::class.java)
                .putExtra(DisturbActivity.INTENT_PARAM_DISTURB_HTML, disturbMessage))
        }

        // The listener always hears completion here, even after the error message above.
        listener?.onLoginComplete(needStartMainHall)
    }

    /**
     * Uses the host and port stored by checkRegistrationComplete; before that they are null and 0.
     */
    private fun activateConnection() {
        client?.setHost(host, port)
        client?.connectionModule?.connect()
    }

    /**
     * Only receivers holding the named permission get the user and session. A failure to send is
     * logged and ignored.
     */
    private fun sendBroadcast() {
        try {
            val intent = Intent(ACTION_SET_SESSION)
            intent.putExtra(INTENT_PARAM_USER_NAME, HTTPClient.getInstance().user)
            intent.putExtra(INTENT_PARAM_SESSION, HTTPClient.getInstance().session)

            BaseApplication.getInstance()
                .sendBroadcast(intent, "com.lirina.gamesuite.SINGLE_SIGN_ON")

        } catch (e: Exception) {
            Log.w("Cannot send single sign-on notification", e)
        }
    }

    /**
     * True when at least one activity handles the intent with the default category.
     */
    private fun isIntentAvailable(context: Context, intent: Intent): Boolean {
        val packageManager = context.packageManager
        val list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        return list.size > 0
    }

    /**
     * Tries the given url first. If nothing handles it, a "qnx" os.name (ignoring case) opens a
     * store search for the URL-encoded app name; any other system opens a fixed web page.
     */
    private fun openMarket(context: Context, url: String?) {
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        if (isIntentAvailable(context, intent)) {
            // These flags open the link in its own task and keep it out of the back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
            context.startActivity(intent)
        } else if (System.getProperty("os.name").equals("qnx", true)) {
            val nextView = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(BaseApplication.url(
                    "http://appworld.blackberry.com/webstore/search/" +
                            URLEncoder.encode(context.getString(R.string.app_name)) + "/")
                )
            )
            context.startActivity(nextView)
        } else {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(BaseApplication.url("https://games.example/andr/mobile.shtml"))
                )
            )
        }
    }

    // dialog displayed when connection is broken
    private fun showConnectionProblemsDialog(context: Context) {
        // Posted through Messenger rather than shown directly; only the settings option gets the
        // context.
        val message = Messenger.MessageBuilder()
        message.setTitle(context.getString(R.string.error))
        message.setMessage(context.getString(R.string.login_connection_error))
        message.addOption(context.getString(R.string.settings),
            ConnectionSettingsClickListener(context))
        message.addOption(context.getString(R.string.cancel), CancelClickListener())
        Messenger.getInstance().postMessage(message.create())
    }

    /**
     * Does nothing without a context. Confirm and cancel each get their own listener.
     */
    private fun showVerifiedEmailDialog(context: Context?) {
        if (context == null) {
            return
        }

        val builder = android.app.AlertDialog.Builder(context)
        builder.setTitle(R.string.confirm_requared_title)
            .setMessage(R.string.confirm_requared_message)
            .setPositiveButton(R.string.confirm,
                VerifiedEmailConfirmClickListener(context))
            .setNegativeButton(R.string.cancel, VerifiedEmailCancelClickListener())
            .create()
        // A BadTokenException, for example when the activity window is gone, is swallowed, so
        // checkRegistrationComplete still reaches onLoginFailed.
        try {
            builder.show()
        } catch (e: WindowManager.BadTokenException) {
        }

    }

    /**
     * This class uses only ACTION_SET_SESSION, the user and session keys and LOGIN_ACTION; the
     * other keys are not read here.
     */
    companion object {
        const val ACTION_SET_SESSION = "com.lirina.gamesuite.SET_SESSION"
        const val INTENT_PARAM_USER_NAME = "user"
        const val INTENT_PARAM_SESSION = "session"
        const val INTENT_PARAM_AVATAR_URL = "photo_url"
        const val PARAM_SOCIAL_ID = "soc_id"
        const val PARAM_TOKEN = "token"
        const val PARAM_TOKEN_SECRET = "secret"
        const val INTENT_PARAM_HOST = "host"
        const val INTENT_PARAM_PORT = "port"
        const val GUEST_ID = 2
        private const val LOGIN_ACTION = "login"
    }

}
