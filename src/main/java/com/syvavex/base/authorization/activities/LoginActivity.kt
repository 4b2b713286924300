/*
 * The login screen: it takes a user name and password, or starts Facebook, Google,
 * SocialAuthActivity or anonymous Firebase guest sign-in, and hands the credentials to LoginTask.
 * LoginTask's listener callbacks hide or show the progress dialog and then open the main hall
 * through navigator or finish the activity. onCreate first redirects if a game session is already
 * active, then builds the Google component, wires the controls, may start a forced Play in-app
 * update and reads a Firebase dynamic link for a recommender name. A successful password login
 * stores the RSA-encrypted password in LoginPreference, and
 * loginWhenBiometricAuthenticationSuccessful decrypts it later to log in again. On first launch a
 * colour blink on the new-player button runs on the main-looper handler from onResume until
 * onPause.
 */
package com.syvavex.base.authorization.activities

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.CancellationSignal
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.syvavex.base.BaseActivity
import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import com.syvavex.base.SocialAuthActivity
import com.syvavex.base.authorization.LoginTask
import com.syvavex.base.authorization.TestUser
import com.syvavex.base.data.preferences.LoginPreference
import com.syvavex.base.data.preferences.SettingPreferences
import com.syvavex.base.data.preferences.UserPreference
import com.syvavex.base.domain.helpers.BiometricHelper
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.ui.component.GoogleSingInComponent
import com.syvavex.base.ui.dialogs.DialogHelper
import com.syvavex.base.utils.cryptore.CryptoHelper
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GetTokenResult
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.zenberel.utils.InternetConnection
import com.zenberel.utils.Log
import com.zenberel.utils.MessageBox
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Implements View.OnClickListener so the two image buttons registered with `this` in
 * setOnClickListener are routed through onClick.
 */
class LoginActivity : BaseActivity(), View.OnClickListener {

    private lateinit var appUpdateManager: AppUpdateManager
    /**
     * Zero means the blink has not started yet. It is set on the first run of blinkRunnable and
     * not reset in the shown code, so reposting the runnable continues the same phase.
     */
    private var blinkAnimationStart = 0L
    private var dialogHelper: DialogHelper? = null
    private var googleComponent: GoogleSingInComponent? = null
    /**
     * Mirrors whether the error highlight is showing on the two fields, so onSaveInstanceState can
     * carry it across a recreation.
     */
    private var keyWrongButton = false
    private val mainLoopHandler = Handler(Looper.getMainLooper())
    /**
     * Overwritten from remote config in setUpdateInfoTask. appUpdateManager is only created when
     * this is true, and onResume only calls inAppUpdated under the same flag, so the two must stay
     * in step.
     */
    private var forceUpdated = true
    private var fingerprintFunctionality = true
    /**
     * Cancelled when the user declines biometric enrollment after the first password login.
     */
    private var cancellationSignal = CancellationSignal()
    private val ANIMATION_CYCLE_DURATION = 600L
    /**
     * Replaced in initControls with the login button's text colour (0 if the button is missing).
     * It is the start colour of the blink and the colour restored in onResume.
     */
    private var COLOR_NORMAL = Color.WHITE
    private val COLOR_HIGHLIGHT = Color.RED
    internal val biometricHelper = BiometricHelper(this)
    internal val cryptoHelper = CryptoHelper(this)
    /**
     * Facebook's LoginButton callback only fires after onActivityResult forwards the result to
     * this manager.
     */
    private val callbackManagerFacebook = CallbackManager.Factory.create()

    private lateinit var authListener: FirebaseAuth.AuthStateListener
    private lateinit var firebaseAuth: FirebaseAuth

    /**
     * Builds a triangle wave with a 1200 ms period: 600 ms from normal to highlight, then 600 ms
     * back. At elapsed 750 ms, cycleTime is 150 and the cycle index 1 is odd, so progress is 1 -
     * 0.25 = 0.75. At elapsed 300 ms, the index 0 is even and progress is 0.5.
     */
    private val blinkRunnable: Runnable = object : Runnable {
        override fun run() {
            if (blinkAnimationStart == 0L) {
                blinkAnimationStart = System.currentTimeMillis()
            }
            val elapsed = System.currentTimeMillis() - blinkAnimationStart
            val cycleTime = elapsed % ANIMATION_CYCLE_DURATION
            val isCycleOdd = (elapsed / ANIMATION_CYCLE_DURATION) % 2 == 1L
            var subCycleProgress = cycleTime.toFloat() / ANIMATION_CYCLE_DURATION.toFloat()
            if (isCycleOdd) subCycleProgress = 1.0f - subCycleProgress

            val color_normal_a: Float = Color.alpha(COLOR_NORMAL).toFloat()
            val color_normal_r: Float = Color.red(COLOR_NORMAL).toFloat()
            val color_normal_g: Float = Color.green(COLOR_NORMAL).toFloat()
            val color_normal_b: Float = Color.blue(COLOR_NORMAL).toFloat()
            val color_highlight_a: Float = Color.alpha(COLOR_HIGHLIGHT).toFloat()
            val color_highlight_r: Float = Color.red(COLOR_HIGHLIGHT).toFloat()
            val color_highlight_g: Float = Color.green(COLOR_HIGHLIGHT).toFloat()
            val color_highlight_b: Float = Color.blue(COLOR_HIGHLIGHT).toFloat()

            // Linear interpolation per channel: progress 0 gives COLOR_NORMAL and 1 gives
            // COLOR_HIGHLIGHT. From white to red at 0.5, red stays 255 while green and blue become
            // 127.5, which clamp rounds to 128.
            val color_a = (color_normal_a * (1.0f - subCycleProgress)) + (color_highlight_a * subCycleProgress)
            val color_r = (color_normal_r * (1.0f - subCycleProgress)) + (color_highlight_r * subCycleProgress)
            val color_g = (color_normal_g * (1.0f - subCycleProgress)) + (color_highlight_g * subCycleProgress)
            val color_b = (color_normal_b * (1.0f - subCycleProgress)) + (color_highlight_b * subCycleProgress)

            val newPlayerButton = findViewById<Button>(R.id.newPlayerButton)
            newPlayerButton?.setTextColor(Color.argb(clamp(color_a), clamp(color_r), clamp(color_g), clamp(color_b)))
            // Reposts itself every 10 ms. Only removeCallbacks in onPause stops it.
            mainLoopHandler.postDelayed(this, 10)
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so an activity with a live session and user is sent straight
        // to the main hall.
        checkIsGameActive()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_layout)
        initGoogleComponent()
        initControls()
        setUpdateInfoTask()
        getDeepLinksFirebase()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Restored in onRestoreInstanceState, so a rotation keeps the red error state on both
        // fields.
        outState.putBoolean(KEY_WRONG_BUTTON, keyWrongButton)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        if (savedInstanceState.getBoolean(KEY_WRONG_BUTTON)) {
            setVisibleWrongButton(true)
        }
    }

    private fun initControls() {
        // Created first because showProgressIndicator and hideProgressIndicator act through it,
        // and the social login checks it for null.
        dialogHelper = DialogHelper(this)
        setLogoType()
        // Clears both fields before setTextLoginFromPreference refills only the login, so the
        // password field always starts empty.
        setTextLoginAndPasswd()
        setFacebookButton()
        setOnClickListener()
        // Read after setContentView so the blink starts from the themed text colour of the login
        // button.
        COLOR_NORMAL = findViewById<Button>(R.id.loginButton)?.currentTextColor ?: 0
        setTextLoginFromPreference()
        setImgFingerprintOptions()
        // Must follow setTextLoginFromPreference, because focus goes to the password field only
        // when a stored login name was filled in.
        setOnFocusListener()
        setGuestButton()
        setOnKeyListener()
        getBanner()
        checkNeedShowTestMark()
        showDisconnectInfoAlertDialog()
    }

    private fun setFacebookButton() {
        val loginButton = findViewById<com.facebook.login.widget.LoginButton>(R.id.fb_login_button)
        if (loginButton != null) {
            // Requests only the email permission. On success the access token goes to the social
            // login with id 4. A null result passes a null token on to LoginTask.
            loginButton.setPermissions("email")
            loginButton.registerCallback(
                callbackManagerFacebook,
                object : FacebookCallback<LoginResult> {
                    override fun onSuccess(loginResult: LoginResult?) { login(4, loginResult?.accessToken?.token, null, null) }
                    override fun onCancel() {}
                    override fun onError(error: FacebookException?) { dialogHelper?.showErrorDialog(error?.message) }
                }
            )
        }
    }

    private fun setOnFocusListener() {
        val loginText = findViewById<EditText>(R.id.loginEdit).text
        val isFieldEmpty = loginText.length == 0
        if (isFieldEmpty) findViewById<EditText>(R.id.loginEdit).requestFocus()
        else findViewById<EditText>(R.id.passwdEdit).requestFocus()

        // Any focus change on either field, gained or lost, clears the error highlight from both
        // fields.
        findViewById<EditText>(R.id.loginEdit).onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, b: Boolean) {
                setVisibleWrongButton(false)
            } }

        findViewById<EditText>(R.id.passwdEdit).onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, b: Boolean) {
                setVisibleWrongButton(false)
            } }
    }

    /**
     * Reads the "pal" query parameter of an incoming dynamic link. It is stored as the recommender
     * only if no recommender is saved yet, so the first one wins. A missing parameter becomes ""
     * and is ignored.
     */
    private fun getDeepLinksFirebase() {
        FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
            .addOnSuccessListener (
                this
            ) { pendingDynamicLinkData ->
                var deepLink: Uri? = null
                if (pendingDynamicLinkData != null) {
                    deepLink = pendingDynamicLinkData.link
                }
                if (deepLink != null) {
                    val recommender = deepLink.getQueryParameter("pal") ?: ""
                    if (UserPreference.getInstance().recommenderName.isEmpty() &&
                        recommender.isNotEmpty()
                    ) {
                        UserPreference.getInstance()
                            .recommenderName = recommender
                    }
                }
            }.addOnFailureListener(this
            ) { Log.d("DeepLinksFirebase", "failed getDinamicLink") }
    }

    private fun setGuestButton() {
        // The guest button disappears after five guest games or once a non-guest login has set
        // successfulAuth.
        if (UserPreference.getInstance().guestGameCount >= 5 || UserPreference.getInstance().successfulAuth) {
            findViewById<Button>(R.id.guestButton).visibility = ImageView.GONE
        }
    }

    private fun checkNeedShowTestMark() {
        if (BaseApplication.getInstance().isDebugBuild) {
            findViewById<TextView>(R.id.testMark).visibility = ImageView.VISIBLE
        }
    }

    private fun initGoogleComponent() {
        googleComponent = GoogleSingInComponent(this)
        // The Google sign-in client must exist before onClick calls signIn for the Google button.
        googleComponent?.buildGoogleSignInClient()
    }

    private fun setTextLoginFromPreference() {
        val loginName = UserPreference.getInstance().userName
        findViewById<EditText>(R.id.loginEdit).setText(loginName)
        // A stored name exists only when login() ran with remember checked, so the checkbox is
        // ticked again to match.
        if (loginName != "") findViewById<CheckBox>(R.id.rememberCheckbox)?.isChecked = true
    }

    private fun setTextLoginAndPasswd() {
        findViewById<EditText>(R.id.passwdEdit).setText("")
        findViewById<EditText>(R.id.loginEdit).setText("")
    }

    private fun setLogoType() {
        findViewById<ImageView>(R.id.logo)?.setImageResource(BaseApplication.getInstance().loginLogoDrawable)
        findViewById<ImageView>(R.id.logo_land)?.setImageResource(R.drawable.ic_launcher_land)
    }

    private fun checkIsGameActive() {
        // Redirects only when the game is active and both session and user are non-empty. login()
        // nulls both before each password attempt, so stale values cannot trigger this.
        if (connectManager.isGameActive && !TextUtils.isEmpty(HTTPClient.getInstance().session) && !TextUtils.isEmpty(
                HTTPClient.getInstance().user))
                 startMainHallActivity() }

    private fun setUpdateInfoTask() {
        // Remote-config flag. When it is false, no update manager is created and onResume skips
        // the update check.
        forceUpdated = firebaseRemoteConfig.getBoolean("forced_update")
        if (forceUpdated) {
            appUpdateManager = AppUpdateManagerFactory.create(this)
            val appUpdateInfoTask: com.google.android.play.core.tasks.Task<AppUpdateInfo> = appUpdateManager.appUpdateInfo
            appUpdateInfoTask.addOnSuccessListener {
                if (it.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                    if (it.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                        try {
                            // Starts the blocking immediate update only when one is available and
                            // that type is allowed. A cancelled result comes back as APP_UPDATE,
                            // and onActivityResult then finishes this activity.
                            appUpdateManager.startUpdateFlowForResult(it, AppUpdateType.IMMEDIATE, this, APP_UPDATE)
                        } catch (e: IntentSender.SendIntentException) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
    }

    private fun showDisconnectInfoAlertDialog() {
        // getBooleanExtra defaults to false, so the dialog appears only when the extra is present
        // and true.
        if (intent.hasExtra("is_needed_to_show_disconnect_info") && intent.getBooleanExtra("is_needed_to_show_disconnect_info", false)) {
            val disconnectInfoAlertDialog = AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(R.string.lost_connection)
                .setNegativeButton(R.string.ok, null)
                .create()
            disconnectInfoAlertDialog.show()
        }
    }

    private fun setImgFingerprintOptions() {
        val isFingerprintOptionsExist = SettingPreferences.getInstance().useFingerprint
        // With the remote flag off, neither branch runs and the fingerprint icon keeps its layout
        // visibility.
        fingerprintFunctionality = firebaseRemoteConfig.getBoolean("fingerprint_functionality")
        if (fingerprintFunctionality) {
            if (isFingerprintOptionsExist) {
                findViewById<ImageView>(R.id.imgFingerprintLogin).visibility = ImageView.VISIBLE
                // Shows the biometric prompt right away for users who already enabled fingerprint
                // login. The argument false here differs from the true passed after a first
                // password login.
                biometricHelper.showDialog(false)
            } else findViewById<ImageView>(R.id.imgFingerprintLogin).visibility = ImageView.GONE
        }
    }

    private fun setOnClickListener() {
        // Returning false leaves every touch unconsumed, so scrolling and child views behave as
        // usual.
        findViewById<ScrollView>(R.id.scrollView)?.setOnTouchListener { _, _ -> false }
        findViewById<Button>(R.id.helpButton)
            .setOnClickListener {
                showHelp()
            }

        findViewById<View>(R.id.forgotPasswordButton)?.setOnClickListener { recoverPassword() }
        // The visible image button forwards its click to the Facebook LoginButton, so the callback
        // registered in setFacebookButton handles the result.
        findViewById<ImageButton>(R.id.auth_with_fb)?.setOnClickListener {
            findViewById<LoginButton>(R.id.fb_login_button)?.performClick() }
        findViewById<ImageButton>(R.id.auth_with_tw)?.setOnClickListener(this)
        findViewById<ImageButton>(R.id.auth_with_gplus)?.setOnClickListener(this)

        findViewById<Button>(R.id.loginButton)
            .setOnClickListener {
                findViewById<EditText>(R.id.emptyEditText).requestFocus() // move focus away from the login fields
                login()
            }

        findViewById<Button>(R.id.newPlayerButton)
            .setOnClickListener {
                navigator.startSignupActivity()
            }

        findViewById<Button>(R.id.guestButton)?.setOnClickListener {
            // With no connection the user is notified and nothing starts. Otherwise
            // showProgressIndicator also disables this button, which blocks a second tap until the
            // progress is hidden.
            if (InternetConnection.getInstant().notifyUserIfNoConnection(this)) return@setOnClickListener
            showProgressIndicator()
            launchCreateGuestPlayer()
        }
    }

    private fun launchCreateGuestPlayer() {
        // makes sure the token is requested only once per guest login
        val alreadyExecuted = AtomicBoolean(false)
        firebaseAuth = FirebaseAuth.getInstance()
        // An AuthStateListener is called on registration and on every later state change, and each
        // call starts signInAnonymously again.
        authListener = FirebaseAuth.AuthStateListener {
            firebaseAuth.signInAnonymously()
                .addOnCompleteListener { task: Task<AuthResult> ->
                    if (task.isSuccessful) {
                        // The get() check is a shortcut. compareAndSet lets only the first
                        // successful completion fetch the token.
                        if (alreadyExecuted.get()) return@addOnCompleteListener
                        else if (alreadyExecuted.compareAndSet(false, true)) getRefreshToken()
                    } else failedFirebaseAuth()
                }
        }
        // Removed again in onStop.
        firebaseAuth.addAuthStateListener(authListener)
    }

    internal fun getRefreshToken() {
        val user = firebaseAuth.currentUser
        user?.let {
            // Passing true forces a fresh ID token. It is sent with the Firebase uid as social id
            // 2, and the exception branch covers a failure while reading the result.
            firebaseAuth.getAccessToken(true).addOnCompleteListener { task: Task<GetTokenResult?> ->
                if (task.isSuccessful) {
                    try {
                        val token = task.result?.token
                        login(2, token, null, it.getUid())
                    } catch (ex: Exception) {
                        failedFirebaseAuth()
                    }
                } else failedFirebaseAuth()
            }
        }
    }


    /**
     * Undoes showProgressIndicator, so the guest button is enabled again after a failed anonymous
     * sign-in.
     */
    internal fun failedFirebaseAuth() {
    hideProgressIndicator()
    Toast.makeText(this, "Authentication failed.", Toast.LENGTH_SHORT).show()
}

    override fun onStop() {
        super.onStop()
        // Both fields are lateinit and set only after the guest button is tapped, so an unchecked
        // access would throw.
        if (this::authListener.isInitialized && this::firebaseAuth.isInitialized)
            firebaseAuth.removeAuthStateListener(authListener)
    }

    private fun setOnKeyListener() {
        // hides the soft keyboard when Enter is released in the password field
        val passwordEditText = findViewById<EditText>(R.id.passwdEdit)
        passwordEditText.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                // Only the key-up of Enter is consumed. Key-down and every other key return false
                // and reach the field as usual.
                if (event.action == KeyEvent.ACTION_UP) {
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(passwordEditText.windowToken, 0)
                    return@setOnKeyListener true
                }
            }
            return@setOnKeyListener false
        }
    }

    override fun onResume() {
        super.onResume()
        // Resets the colour in case onPause stopped the blink mid-cycle.
        findViewById<Button>(R.id.newPlayerButton)?.setTextColor(COLOR_NORMAL)
        if (LoginPreference.getInstance().firstLaunch) {
            // The flag is cleared before posting, so the blink starts only on the first resume
            // after the flag was set.
            LoginPreference.getInstance().firstLaunch = false
            mainLoopHandler.post(blinkRunnable)
        }
        // Re-checks for an update that is already under way each time the screen returns.
        if (forceUpdated) inAppUpdated()
        val userName = UserPreference.getInstance().userName
        // A stored name overwrites whatever is in the login field on every resume. An empty stored
        // name leaves the field as it is.
        if (userName != "") findViewById<EditText>(R.id.loginEdit).setText(userName)
        // Returning to this screen with a live session goes straight to the main hall.
        checkIsGameActive()
    }

    override fun onPause() {
        super.onPause()
        mainLoopHandler.removeCallbacks(blinkRunnable)
    }

    private fun inAppUpdated() {
       appUpdateManager.appUpdateInfo.addOnSuccessListener {
            // Restarts the immediate flow for an update already running, so returning to the app
            // does not skip it.
            if (it.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS)
                try {
                    appUpdateManager.startUpdateFlowForResult(it, AppUpdateType.IMMEDIATE, this, APP_UPDATE)
                } catch (e: IntentSender.SendIntentException) {
                    e.printStackTrace() } }
    }

    private fun login() {
        // The predicate trims spaces and control characters from both ends of the login. The
        // password is taken as typed.
        val loginText = findViewById<EditText>(R.id.loginEdit).text.toString().trim { it <= ' ' }
        var passwordText = findViewById<EditText>(R.id.passwdEdit).text.toString()
        var loginTextEdit = loginText

        // When test users are enabled, the lambda may replace both the login and the password
        // before the checks below.
        checkUserTestEnable(loginText, passwordText) { loginTest: String, passwordTest: String ->
            loginTextEdit = loginTest
            passwordText = passwordTest
        }

        // Only the password is checked here. An empty login is passed on to LoginTask.
        if (TextUtils.isEmpty(passwordText)) {
            MessageBox.show(this, R.string.error, R.string.login_empty_password)
            return
        }

        val isRemember = findViewById<CheckBox>(R.id.rememberCheckbox).isChecked
        // Unchecking remember clears the stored name, so setTextLoginFromPreference fills nothing
        // on the next start.
        if (isRemember) UserPreference.getInstance().userName = loginTextEdit
        else UserPreference.getInstance().userName = ""

        login(loginTextEdit, passwordText, null)
    }

    /**
     * Picks a test user only when test users are enabled. An empty login selects the first test
     * user. A login with an empty password looks up the test user with that login. A login with a
     * password leaves both values untouched.
     */
    private fun checkUserTestEnable(loginText: String, password: String, callbackSetCorrectUser: (login: String, password: String) -> Unit) {
        var user: TestUser? = null
        if (TestUser.areTestUsersEnabled()) {
            if (TextUtils.isEmpty(loginText)) user = TestUser.getTestUsers()[0]
            else if (TextUtils.isEmpty(password)) user = TestUser.getTestUser(loginText)
            if (user != null) {
                var loginCorrectTest: String = user.login
                var passwordCorrectTest: String = user.password
                callbackSetCorrectUser(loginTest@loginCorrectTest, passwordTest@passwordCorrectTest)
            }
        }
    }

    private fun login(loginText: String, passwordText: String, session: String?) {
        val contextLogin = this
        if (InternetConnection.getInstant().notifyUserIfNoConnection(contextLogin)) return
        contextLogin.showProgressIndicator()
        // Session and user are cleared before the attempt, so checkIsGameActive cannot redirect on
        // the previous session while this login runs.
        HTTPClient.getInstance().user = null
        HTTPClient.getInstance().session = null
        LoginTask(contextLogin, loginText, passwordText, session, object : LoginTask.OnLoginListener {
            override fun onLoginComplete(needStartMainHall: Boolean?) {
                contextLogin.hideProgressIndicator()
                UserPreference.getInstance().successfulAuth = true
                val isFingerprintOptionsExist = firebaseRemoteConfig.getBoolean("fingerprint_functionality")
                // The previous login name is read before it is overwritten below, so the
                // comparison can tell that a different account just logged in.
                val login = LoginPreference.getInstance().loginName
                // The password is encrypted and stored after each successful password login.
                // loginWhenBiometricAuthenticationSuccessful decrypts it later.
                LoginPreference.getInstance().encodeTouchID = cryptoHelper.encryptRSA(passwordText)
                LoginPreference.getInstance().loginName = loginText

                // Enrollment is offered only when the remote flag is on, the account differs from
                // the last stored one and the hardware supports biometrics. A user logging in
                // again as the same account skips the dialog.
                if (isFingerprintOptionsExist && login != loginText && biometricHelper.isHardwareSupported()) {
                    DialogHelper(contextLogin)
                        .showRequestDialog { isAccepted: Boolean ->
                            if (isAccepted) biometricHelper.showDialog(true)
                            else contextLogin.startMainHallWhenBiometricOnFirstAuthCancelled()
                        }
                } else {
                    // Shows the progress again, because it was hidden at the top of this callback
                    // and the main hall is about to open.
                    contextLogin.showProgressIndicator()
                    contextLogin.logEvent("login_button")
                    // A null value counts as true. Only an explicit false keeps this screen open.
                    if (needStartMainHall == null || needStartMainHall == true) {
                        contextLogin.startMainHallActivity()
                    }
                }
            }
            override fun onLoginStarted() {}
            override fun onLoginFailed() { contextLogin.hideProgressIndicator() }
            override fun onLoginCancelled() { contextLogin.hideProgressIndicator() }
        }).launch { setVisibleWrongButton(true) }
    }

    private fun setVisibleWrongButton(isNeed: Boolean) {
        var editText = findViewById<EditText>(R.id.loginEdit)
        var wrongText = findViewById<TextView>(R.id.loginWrong)
        setWrongButton(isNeed,editText, wrongText)

        editText = findViewById<EditText>(R.id.passwdEdit)
        wrongText = findViewById<TextView>(R.id.passwordWrong)
        setWrongButton(isNeed, editText, wrongText)
    }

    private fun setWrongButton(isNeed: Boolean, editText: EditText, wrongText: TextView) {
        if (isNeed) {
            editText.setBackgroundResource(R.drawable.bg_wrong_login_edit_text)
            // Padding is set again after the background swap, because a new background drawable
            // can change a view's padding.
            editText.setPadding(resources.getDimensionPixelSize(R.dimen.login_edit_padding), 0, 0, 0)
            wrongText.visibility = View.VISIBLE
            keyWrongButton = true
        } else {
            editText.setBackgroundResource(R.drawable.bg_login_edit_text)
            editText.setPadding(resources.getDimensionPixelSize(R.dimen.login_edit_padding), 0, 0, 0)
            wrongText.visibility = View.GONE
            keyWrongButton = false
        }
    }

    /**
     * Logs in with the stored login name and the decrypted stored password. On success the
     * progress is not hidden, because startMainHallActivity finishes this activity.
     */
    fun loginWhenBiometricAuthenticationSuccessful() {
        showProgressIndicator()
        val encodeTouchID = LoginPreference.getInstance().encodeTouchID
        val storedPasswordTouchID = cryptoHelper.decryptRSA(encodeTouchID)

        LoginTask(this, LoginPreference.getInstance().loginName, storedPasswordTouchID, null, object : LoginTask.OnLoginListener {
            override fun onLoginComplete(needStartMainHall: Boolean?) {
                if (needStartMainHall == null || needStartMainHall == true) {
                    startMainHallActivity()
                }
            }
            override fun onLoginStarted() {}
            override fun onLoginFailed() { hideProgressIndicator() }
            override fun onLoginCancelled() { hideProgressIndicator() }
        }).launch()
    }

    fun startMainHallWhenBiometricOnFirstAuthenticationSuccessful() {
        showProgressIndicator()
        // Enables fingerprint login, so setImgFingerprintOptions shows the icon and prompt on the
        // next start.
        SettingPreferences.getInstance().useFingerprint = true
        logEvent("login_button")
        startMainHallActivity()
    }

    fun startMainHallWhenBiometricOnFirstAuthCancelled() {
        showProgressIndicator()
        cancellationSignal.cancel()
        // Turns fingerprint login off. The main hall still opens, so declining does not block the
        // login that just succeeded.
        SettingPreferences.getInstance().useFingerprint = false
        startMainHallActivity()
    }

    internal fun hideProgressIndicator() {
        dialogHelper?.hideDialog()
        // Reverses showProgressIndicator, including the disabled guest button.
        findViewById<Button>(R.id.guestButton).isEnabled = true
    }

    private fun login(socNetworkId: Int, token: String?, tokenSecret: String?, uuid: String?) {
        val contextLogin = this
        if (InternetConnection.getInstant().notifyUserIfNoConnection(contextLogin)) return
        // dialogHelper is null after onDestroy, and then no progress dialog is shown.
        if (dialogHelper != null) contextLogin.showProgressIndicator()
        LoginTask(contextLogin, socNetworkId, token, tokenSecret, uuid, object : LoginTask.OnLoginListener {
            override fun onLoginStarted() {
                // The social flag is true only while LoginTask runs and is cleared in every
                // outcome callback below.
                LoginPreference.getInstance().setIsLoginWithSocial(true)
            }

            override fun onLoginComplete(needStartMainHall: Boolean?) {
                LoginPreference.getInstance().setIsLoginWithSocial(false)
                contextLogin.hideProgressIndicator()
                // The guest login uses id 2 and does not set successfulAuth, so the guest button
                // stays until five guest games are reached.
                if (socNetworkId != 2) UserPreference.getInstance().successfulAuth = true
                // Closes this screen instead of calling startMainHallActivity as the password path
                // does.
                contextLogin.finish()
            }

            override fun onLoginFailed() {
                LoginPreference.getInstance().setIsLoginWithSocial(false)
                contextLogin.hideProgressIndicator()
            }

            override fun onLoginCancelled() {
                LoginPreference.getInstance().setIsLoginWithSocial(false)
                contextLogin.hideProgressIndicator()
            }
        }).launch()
    }


    private fun getBanner() {
        val windowManager = this.getSystemService(WINDOW_SERVICE) as WindowManager
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val sw  = displayMetrics.widthPixels
        var imageUrl: String? = null
        var imageDensity: Int = 0
        // Matches the exact pixel width first. A width of 854 gets the 854 image, 800 the 800
        // image and 480 the 480 image, each with its matching density.
        when (sw)  {
            854 -> {
                imageUrl = BANNER_HIGH2
                imageDensity = android.util.DisplayMetrics.DENSITY_HIGH
            }

            800 -> {
                imageUrl = BANNER_HIGH
                imageDensity = android.util.DisplayMetrics.DENSITY_HIGH
            }

            480 -> {
                imageUrl = BANNER_MEDIUM
                imageDensity = android.util.DisplayMetrics.DENSITY_MEDIUM
            }
        }

        if (imageUrl == null) {
            // The fallback for other widths: 1080 px is above 854 and gets the 854 image at high
            // density. 720 px gets the 480 image at medium density.
            if (sw > 854) {
                imageUrl = BANNER_HIGH2
                imageDensity = android.util.DisplayMetrics.DENSITY_HIGH
            } else {
                imageUrl = BANNER_MEDIUM
                imageDensity = android.util.DisplayMetrics.DENSITY_MEDIUM
            }
        }

        // Maps the chosen constant to a file under ad/<locale>/ in the assets. For example, 720 px
        // leads to android_ad_480.jpg.
        var localPath = "ad/" + getString(R.string.locale) + "/"
        if (imageUrl == BANNER_MEDIUM) localPath += "android_ad_480.jpg"
        if (imageUrl == BANNER_HIGH) localPath += "android_ad_800.jpg"
        if (imageUrl == BANNER_HIGH2) localPath += "android_ad_854.jpg"

        var image: Bitmap? = null
        try {
            val assetStream = assets.open(localPath)
            image = BitmapFactory.decodeStream(assetStream)
        }
        catch (ex: Exception) { Log.e("No cached banner in assets: $localPath") }

        if (image != null) image.density = imageDensity
    }

    fun showHelp() {
        // Opens the activity class that BaseApplication supplies as its help activity.
        val intent = Intent(this, BaseApplication.getInstance().helpActivityClass)
        intent.putExtra("file:///android_asset/help/{lang}/help-short.html", true)
        startActivity(intent)
    }

    fun recoverPassword() {
        val intent = Intent(this, ResetPasswordActivity::class.java)
        startActivity(intent)
    }

    private fun clamp(color: Float) : Int {
        return max(0, min(255, color.roundToInt()))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data : Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded before any request-code check, so the Facebook callback gets its own results.
        callbackManagerFacebook.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && requestCode == RC_AUTH) {
            val token = data?.getStringExtra("token")
            val secret = data?.getStringExtra("secret")
            // A social result without soc_id passes id 0 to the social login.
            login(data?.getIntExtra("soc_id", 0) ?: 0, token, secret, null )
        }
        if (requestCode == RC_SIGN_IN) googleComponent?.let {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            // Google sign-in results go to the Google component, which hands back a string that is
            // sent as social id 3.
            googleComponent?.handleSignInResult(task) { s: String? -> login(3, s, null, null) }
        }
        // cancel App Update
        if (APP_UPDATE == requestCode && resultCode == RESULT_CANCELED) finish()
    }

    /**
     * A missing connection stops both buttons. The Twitter-id button starts SocialAuthActivity
     * with soc_id 1, and its result comes back under RC_AUTH. The Google button signs in through
     * googleComponent and returns before any activity is started.
     */
    override fun onClick(v: View) {
        val viewId = v.id
        if (InternetConnection.getInstant().notifyUserIfNoConnection(this))
            return
        // Create the intent object from which the target class will be instantiated
        val intent = Intent(this, SocialAuthActivity::class.java)
        if (viewId == R.id.auth_with_tw) {
            intent.putExtra("soc_id", 1)
            logEvent("login_twitter")
        } else if (viewId == R.id.auth_with_gplus) {
            logEvent("login_google")
            googleComponent?.signIn()
            return
        }
        startActivityForResult(intent, RC_AUTH)
    }

    override fun onBackPressed() {
        // Closes this activity and those below it in the task, so back leaves the app rather than
        // going to an earlier screen.
        finishAffinity()
    }

    /**
     * Left empty, so reconnection hooks from BaseActivity have no effect on this screen.
     */
    override fun hideReconnectionDialog() {
    }

    internal fun startMainHallActivity() {
        navigator.startMainHallActivity(false)
        // Finishing removes the login screen, so back from the main hall does not return to it.
        finish()
    }

    internal fun showProgressIndicator() {
        dialogHelper?.showProgressDialog()
        findViewById<Button>(R.id.guestButton).isEnabled = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses any open dialog. Nulling the field makes later ?. calls on dialogHelper do
        // nothing.
        dialogHelper?.hideDialog()
        dialogHelper = null
    }

    override fun switchToLogin(disconnected: Boolean) {}
    override fun launchReconnection() {}
    /**
     * Returns false for this screen.
     */
    override fun isAuthorizationRequires() : Boolean { return false }

    companion object {
        private const val BANNER_HIGH = "https://www.banner-host.example/ads/android_ad_800.jpg"
        private const val BANNER_HIGH2 = "https://www.banner-host.example/ads/android_ad_854.jpg"
        private const val BANNER_MEDIUM = "https://www.banner-host.example/ads/android_ad_480.jpg"
        /**
         * Request codes that onActivityResult uses to tell social, Google sign-in and update
         * results apart.
         */
        private const val RC_AUTH = 3
        const val RC_SIGN_IN = 9001
        private const val APP_UPDATE = 30
        private const val KEY_WRONG_BUTTON = "KEY_WRONG_BUTTON"
        @JvmStatic
        var socAvatarUrl: String? = null
    }
}
