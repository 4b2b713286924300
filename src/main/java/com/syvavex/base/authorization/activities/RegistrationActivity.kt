/*
 * Drives the sign-up screen: the username is checked against the server after each edit,
 * quickCheck validates the form locally, and then either an email registration runs through
 * RegistrationTaskHelper or the phone number is verified with Firebase phone auth before a phone
 * registration. The Facebook and Google buttons skip the form and hand a provider token to
 * LoginTask through login. Helper calls run as coroutines in one main-thread scope, and the active
 * registration job is cancelled in onPause. Firebase writes verificationId in onCodeSent, and the
 * signup button reads it. The country picker writes a dialing prefix and a flag, and the flag's
 * resource id is kept across instance state.
 */
package com.syvavex.base.authorization.activities

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.SocialAuthActivity
import com.syvavex.base.authorization.LoginTask
import com.syvavex.base.data.preferences.LoginPreference
import com.syvavex.base.data.preferences.UserPreference
import com.syvavex.base.domain.helpers.RegistrationTaskHelper
import com.syvavex.base.ui.component.GoogleSingInComponent
import com.syvavex.base.ui.dialogs.DialogHelper
import com.syvavex.base.utils.CountriesCodeManager
import com.syvavex.base.utils.CountriesFlagManager
import com.syvavex.base.utils.StringListCell
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.zenberel.utils.CenteredListView
import com.zenberel.utils.DIPConvertor
import com.zenberel.utils.InternetConnection
import com.zenberel.utils.MessageBox

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class RegistrationActivity : BaseActivity() {

    /**
     * Runnable r is posted here from the username watcher so that a burst of edits handled before
     * the queue drains collapses into one name check.
     */
    private val handler = Handler()
    private val regHelper = RegistrationTaskHelper(this)

    /**
     * A SupervisorJob keeps the scope alive when one child fails, so a failed name check does not
     * cancel a running registration.
     */
    private val job: CompletableJob = SupervisorJob()
    /**
     * Main dispatcher, so helper callbacks can update views directly.
     */
    private var coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Main + job)

    /**
     * The job of the latest name check; r compares its hash with the callback's hash to drop
     * replies from checks that have since been replaced.
     */
    private var activeCheckNameTask: Job? = null
    /**
     * Set by both the email and phone registration paths and cancelled in onPause.
     */
    private var activeRegistrationTask: Job? = null

    /**
     * Every activity result is forwarded to this manager in onActivityResult so the Facebook login
     * button gets its callback.
     */
    private val callbackManagerFacebook = CallbackManager.Factory.create()
    private var googleComponent: GoogleSingInComponent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration_layout)

        // Runs before initControl so a preset recommender is in place before any listener is
        // attached.
        setRecommender()
        initControl()
        initGoogleComponent()
    }

    private fun initGoogleComponent() {
        googleComponent = GoogleSingInComponent(this)
        googleComponent?.buildGoogleSignInClient()
    }

    private fun initControl() {
        // Must be set before sendVerificationCode, which dereferences mAuth with !!.
        mAuth = FirebaseAuth.getInstance()

        findViewById<TextView>(R.id.checkLoginNote)?.text = resources.getString(R.string.signup_note1)
        findViewById<TextView>(R.id.checkLoginNote)?.setTextColor(Color.BLACK)

        findViewById<RadioButton>(R.id.emailRadioButton).setTextColor(resources.getColor(R.color.text_white))

        findViewById<TextView>(R.id.headerTitle).text = getString(R.string.registration)
        // Email is the starting mode, so only the signup button is shown until the phone radio
        // button is picked.
        findViewById<Button>(R.id.sendCodeButton).visibility = View.GONE

        setFacebookButton()
        setListeners()
        initPicker()

        logEvent("NPR_start_registration")

        showFocus()
    }

    private fun setFacebookButton() {
        findViewById<LoginButton>(R.id.fb_login_button)?.setPermissions("email")
        findViewById<LoginButton>(R.id.fb_login_button)?.registerCallback(callbackManagerFacebook, object :
                FacebookCallback<LoginResult> {
                override fun onSuccess(result: LoginResult?) {
                    val token = result?.accessToken?.token
                    // Social network id 4 is passed with the Facebook access token and no secret;
                    // the token is null if the result carries none.
                    login(4, token, null, null)
                }

                // Cancel and error leave the screen unchanged.
                override fun onCancel() {}
                override fun onError(error: FacebookException) {}
            })
    }

    private fun showFocus() {
        // Posted so it runs after the view is attached, when applicationWindowToken is available
        // to the input method manager.
        findViewById<EditText>(R.id.username).post(object : Runnable {
            override fun run() {
                (this@RegistrationActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).toggleSoftInputFromWindow(findViewById<EditText>(R.id.username).applicationWindowToken, InputMethodManager.SHOW_IMPLICIT, 0)
                findViewById<EditText>(R.id.username).requestFocus()
            }

        })
    }

    /**
     * A stored recommender name is shown and locked; an empty one leaves the field editable for
     * the user to type.
     */
    private fun setRecommender() {
        val recommenderName = UserPreference.getInstance().recommenderName

        if (recommenderName.isEmpty()) {
            findViewById<EditText>(R.id.recommender).isEnabled = true
        } else {
            findViewById<EditText>(R.id.recommender).setText(recommenderName)
            findViewById<EditText>(R.id.recommender).isEnabled = false
        }
    }

    private fun setListeners() {
        findViewById<LinearLayout>(R.id.buttonBack).setOnClickListener { this@RegistrationActivity.finish() }

        findViewById<EditText>(R.id.username)?.addTextChangedListener(object : TextWatcher {
            // Last text seen, so that a change that produces the same string does not start
            // another server check.
            private var prevName: String? = null
            override fun afterTextChanged(s: Editable) {
                // Clearing the field drops any queued check and restores the neutral hint instead
                // of leaving an old availability result.
                if (s.isEmpty()) {
                    handler.removeCallbacks(r)

                    findViewById<TextView>(R.id.checkLoginNote)?.text = resources.getString(R.string.signup_note1)
                    findViewById<TextView>(R.id.checkLoginNote)?.setTextColor(Color.DKGRAY)
                } else {
                    if (s.toString() != prevName) {
                        handler.removeCallbacks(r)
                        handler.post(r)
                    }
                }
                prevName = s.toString()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })



        // Switching modes swaps the highlighted radio text and which input block and buttons are
        // visible; the phone branch leaves the resend button as it was.
        findViewById<RadioGroup>(R.id.verificationGroup)?.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                if (checkedId == R.id.emailRadioButton) {
                    findViewById<RadioButton>(R.id.emailRadioButton).setTextColor(resources.getColor(R.color.text_white))
                    findViewById<RadioButton>(R.id.phoneRadioButton).setTextColor(resources.getColor(R.color.text_black))

                    findViewById<View>(R.id.phoneBlock)?.visibility = View.GONE
                    findViewById<EditText>(R.id.emailBlock)?.visibility = View.VISIBLE
                    findViewById<EditText>(R.id.emailBlock)?.requestFocus()
                    findViewById<Button>(R.id.sendCodeButton).visibility = View.GONE
                    findViewById<Button>(R.id.signupButton).visibility = View.VISIBLE

                    findViewById<Button>(R.id.resendCodeButton).visibility = View.GONE

                } else {
                    findViewById<RadioButton>(R.id.emailRadioButton).setTextColor(resources.getColor(R.color.text_black))
                    findViewById<RadioButton>(R.id.phoneRadioButton).setTextColor(resources.getColor(R.color.text_white))

                    findViewById<EditText>(R.id.emailBlock)?.visibility = View.GONE
                    findViewById<View>(R.id.phoneBlock)?.visibility = View.VISIBLE
                    findViewById<Button>(R.id.sendCodeButton).visibility = View.VISIBLE
                    findViewById<Button>(R.id.signupButton).visibility = View.GONE
                }
            }
        })

        findViewById<Button>(R.id.sendCodeButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The send and resend buttons share the same path: form validation first, then the
                // "+" prefix check and confirmation dialog in launchSendCodeAction.
                if (quickCheck()) {
                    launchSendCodeAction()
                }
            }
        })

        findViewById<Button>(R.id.resendCodeButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (quickCheck()) {
                    launchSendCodeAction()
                }
            }
        })

        findViewById<Button>(R.id.signupButton).setOnClickListener {
            if (quickCheck()) {
                // The checked radio button picks the path: email registers directly, phone needs a
                // code from a prior send.
                if (findViewById<RadioGroup>(R.id.verificationGroup)?.checkedRadioButtonId == R.id.emailRadioButton) {
                    val email = findViewById<EditText>(R.id.emailBlock)?.text.toString()
                    val name = findViewById<EditText>(R.id.username)?.text.toString()
                    val pass = findViewById<EditText>(R.id.passwd)?.text.toString()

                    activeRegistrationTask = coroutineScope.launch {
                        regHelper.launchRegistrationTask(email, name, pass) {
                            // Result 0 counts as success; any other value is shown as the name
                            // being unavailable and moves focus back to the username.
                            if (it == 0) {
                                showSuccessDialog()
                            } else {
                                findViewById<TextView>(R.id.checkLoginNote)?.text = String.format(getString(R.string.signup_note1_unavailable), name)
                                findViewById<TextView>(R.id.checkLoginNote)?.setTextColor(Color.RED)
                                findViewById<EditText>(R.id.username)?.requestFocus()
                            }
                        }
                    }

                } else {
                    val code = findViewById<EditText>(R.id.phoneCodeEdit)?.text.toString()
                    // verificationId is only non-null after Firebase has called onCodeSent, so
                    // this rejects a signup attempt made before a code was sent.
                    if (code.isNotEmpty() && verificationId != null) {
                        verifyVerificationCode(code)
                    } else {
                        MessageBox.show(this@RegistrationActivity, R.string.error, R.string.signup_reg_captcha_error)
                    }
                }
            }

            (this@RegistrationActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(findViewById<View>(android.R.id.content).windowToken, 0)
        }

        findViewById<View>(R.id.facebook_button)?.setOnClickListener {
            findViewById<LoginButton>(R.id.fb_login_button)?.performClick()
        }


        findViewById<View>(R.id.google_button).setOnClickListener {
            handleSocialRegistration("google")
        }
    }

    /**
     * Returns early when notifyUserIfNoConnection reports true. "google" goes through the Google
     * component; any other provider opens SocialAuthActivity, whose result comes back under
     * RC_AUTH.
     */
    private fun handleSocialRegistration(provider: String) {
        if (InternetConnection.getInstant().notifyUserIfNoConnection(this@RegistrationActivity)) return
        val intent = Intent(this, SocialAuthActivity::class.java)

        when (provider) {
            "google" -> {
                logEvent("login_google")
                googleComponent?.signIn()
            }
            else -> {
                startActivityForResult(intent, RC_AUTH)
            }
        }
    }

    /**
     * Shown only when email registration reports 0, and the success event is logged right after
     * the dialog is shown.
     */
    private fun showSuccessDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        // The username is saved before switching to login, which opens without the lost-connection
        // message. The dialog cannot be dismissed any other way.
        builder.setPositiveButton(R.string.ok) { _, _ ->
            UserPreference.getInstance().userName = findViewById<EditText>(R.id.username)?.text.toString()
            switchToLogin(false)
        }
        builder.setMessage(R.string.signup_success_message_email)
            .setTitle(R.string.signup_success_title).create()
            .show()
        logEvent("NPR_success_registration")
    }

    private fun launchSendCodeAction() {
        val phone: String = findViewById<EditText>(R.id.phoneEdit)?.text.toString()
        // Cannot throw on an empty string here, because quickCheck already rejected an empty phone
        // field before this is called.
        val str = phone.substring(0, 1)
        if (str == "+") {
            val adb = AlertDialog.Builder(this)
            adb.setCancelable(false)
            // Nothing happens until the user confirms: then send is hidden, resend and signup
            // appear, both send buttons are locked by the timer, and the SMS request goes out.
            adb.setPositiveButton(R.string.ok) { _, _ ->
                findViewById<Button>(R.id.sendCodeButton).visibility = View.GONE
                findViewById<Button>(R.id.resendCodeButton).visibility = View.VISIBLE
                findViewById<Button>(R.id.signupButton).visibility = View.VISIBLE

                startSendCodeButtonTimer()

                sendVerificationCode(phone)
            }
                .setMessage(R.string.confirm_code_send).setTitle(R.string.confirm).create().show()
        } else {
            // A number without a leading "+" only gets an informational dialog with no action.
            val builder = AlertDialog.Builder(this)
            builder.setCancelable(false)
            builder.setPositiveButton(R.string.ok) { _, _ ->
            }
                .setMessage(R.string.number_format).setTitle(R.string.signup_failed_title).create().show()
        }
    }

    private fun startSendCodeButtonTimer() {
        findViewById<Button>(R.id.resendCodeButton).isEnabled = false
        findViewById<Button>(R.id.resendCodeButton).setTextColor(resources.getColor(R.color.text_create_acc_hint))
        findViewById<Button>(R.id.sendCodeButton).isEnabled = false
        findViewById<Button>(R.id.sendCodeButton).setBackgroundColor(resources.getColor(R.color.text_create_acc_hint))
        // Runs 30000 ms with 1000 ms ticks that do nothing; only onFinish matters, re-enabling
        // both buttons after 30 seconds, which is shorter than the 60-second verification timeout.
        object : CountDownTimer(30000, 1000) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                findViewById<Button>(R.id.resendCodeButton).isEnabled = true
                findViewById<Button>(R.id.resendCodeButton).setTextColor(resources.getColor(R.color.text_black))
                findViewById<Button>(R.id.sendCodeButton).isEnabled = true
                // The send button's look is restored from the drawable resource instead of the
                // flat hint colour set when the timer started.
                findViewById<Button>(R.id.sendCodeButton).setBackgroundResource(R.drawable.bg_admin_button)
            }
        }.start()
    }

    override fun onPause() {
        super.onPause()
        // Only the registration job is cancelled here; a running name check is left to finish.
        activeRegistrationTask?.cancel()
    }

    /**
     * Return false if some error was occurred. The error will be highlighted.
     */
    private fun quickCheck(): Boolean {
        // Checks run in a fixed order and stop at the first failure: username not empty, password
        // at least 4 characters, password equals confirmation, then email or phone not empty
        // depending on the chosen mode.
        val nameStr = findViewById<EditText>(R.id.username)?.text?.length ?: 0
        val passStr = findViewById<EditText>(R.id.passwd)?.text?.length ?: 0

        if (nameStr == 0) {
            findViewById<TextView>(R.id.checkLoginNote)?.text = resources.getString(R.string.signup_reg_username_error)
            findViewById<TextView>(R.id.checkLoginNote)?.setTextColor(
                Color.argb(
                    0xFF,
                    0xFF,
                    0,
                    0
                )
            )

            MessageBox.show(this@RegistrationActivity, R.string.error, R.string.signup_fill_all)
            return false
        }

        // For example, a 3-character password fails here, while a 4-character one passes to the
        // confirmation check.
        if (passStr < 4) {
            findViewById<TextView>(R.id.passNote)?.text = resources.getString(R.string.signup_reg_passwd_error)
            findViewById<TextView>(R.id.passNote)?.setTextColor(Color.argb(0xFF, 0xFF, 0, 0))

            MessageBox.show(this@RegistrationActivity, R.string.error, R.string.signup_reg_passwd_error)
            return false
        }

        // Resets the password note once the length is acceptable, so an old length error does not
        // stay next to a later confirmation error.
        findViewById<TextView>(R.id.passNote)?.text = resources.getString(R.string.signup_note2)
        findViewById<TextView>(R.id.passNote)?.setTextColor(Color.BLACK)

        val passString = findViewById<EditText>(R.id.passwd)?.text.toString()
        val confirmPass = findViewById<EditText>(R.id.confirm_passwd)?.text.toString()
        // compareTo returns 0 only for equal strings, so any difference, including case, fails.
        if (passString.compareTo(confirmPass) != 0) {
            findViewById<TextView>(R.id.passNote)?.text = resources.getString(R.string.signup_reg_passwd_confirm_error)
            findViewById<TextView>(R.id.passNote)?.setTextColor(Color.argb(0xFF, 0xFF, 0, 0))

            MessageBox.show(this@RegistrationActivity, R.string.error, R.string.signup_reg_passwd_confirm_error)
            return false
        }

        if (findViewById<RadioGroup>(R.id.verificationGroup)?.checkedRadioButtonId == R.id.emailRadioButton) {
            if (findViewById<EditText>(R.id.emailBlock)?.text?.length == 0) {
                MessageBox.show(this@RegistrationActivity, R.string.error, R.string.signup_fill_all)
                return false
            }
        } else {
            if (findViewById<EditText>(R.id.phoneEdit)?.text?.length == 0) {
                MessageBox.show(this@RegistrationActivity, R.string.error, R.string.signup_fill_all)
                return false
            }
        }

        findViewById<TextView>(R.id.passNote)?.text = resources.getString(R.string.signup_note2)
        findViewById<TextView>(R.id.passNote)?.setTextColor(Color.BLACK)

        return true
    }


    /**
     * Null until onCodeSent delivers an id; it is never reset, so later sends overwrite it.
     */
    private var verificationId: String? = null
    private var mAuth: FirebaseAuth? = null

    private fun sendVerificationCode(mobile: String) {
        val options = PhoneAuthOptions.newBuilder(mAuth!!)
            .setPhoneNumber(mobile) // Phone number to verify
            .setTimeout(60L, TimeUnit.SECONDS) // Timeout and unit
            .setActivity(this) // Activity (for callback binding)
            .setCallbacks(object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                // When the credential carries the SMS code, it is only filled into the code field
                // and the user still presses signup; without a code the credential is used to sign
                // in at once.
                override fun onVerificationCompleted(phoneAuthCredential: PhoneAuthCredential) {
                    val code = phoneAuthCredential.smsCode
                    if (code != null) {
                        findViewById<EditText>(R.id.phoneCodeEdit)?.setText(code)
                    } else signInWithPhoneAuthCredential(phoneAuthCredential)
                }

                override fun onVerificationFailed(e: FirebaseException) {
                    // Shows Firebase's own message to the user; the send and resend buttons remain
                    // governed by the timer.
                    Toast.makeText(this@RegistrationActivity, e.message, Toast.LENGTH_LONG).show()
                }

                override fun onCodeSent(s: String, forceResendingToken: PhoneAuthProvider.ForceResendingToken) {
                    super.onCodeSent(s, forceResendingToken)
                    verificationId = s
                }
            })
            .build()
        PhoneAuthProvider.verifyPhoneNumber(options)
    }

    private fun verifyVerificationCode(code: String) {
        // Only reached from the signup branch that has already checked verificationId for null.
        val credential = PhoneAuthProvider.getCredential(verificationId ?: "", code)
        signInWithPhoneAuthCredential(credential)
    }

    private fun signInWithPhoneAuthCredential(phoneAuthCredential: PhoneAuthCredential) {
        // The completion listener is bound to this activity, so it is tied to the activity's
        // lifecycle.
        mAuth?.signInWithCredential(phoneAuthCredential)?.addOnCompleteListener(this) { task ->
            if (task.isSuccessful) {
                val firebaseUser: FirebaseUser? = task.result?.user

                val phone = findViewById<EditText>(R.id.phoneEdit)?.text.toString()
                val name = findViewById<EditText>(R.id.username)?.text.toString()
                val pass = findViewById<EditText>(R.id.passwd)?.text.toString()

                activeRegistrationTask = coroutineScope.launch {
                    // The Firebase user's uid is sent with the form values, or an empty string
                    // when the result has no user.
                    regHelper.launchRegPhoneTask(phone, name, pass, firebaseUser?.uid ?: "") {
                        // Success here ends with a non-cancellable dialog whose OK closes the
                        // activity, unlike the email path, which switches to login.
                        val builder = AlertDialog.Builder(this@RegistrationActivity)
                        builder.setCancelable(false)
                        builder.setPositiveButton(R.string.ok) { _, _ ->
                            finish()
                        }.setMessage(R.string.signup_success_message_phone1)
                            .setTitle(R.string.signup_success_title).create().show()
                        logEvent("NPR_success_registration")
                    }
                }

            } else {
                // A failed credential sign-in, such as a wrong code, shows the captcha error and
                // keeps the form open.
                MessageBox.show(this@RegistrationActivity, R.string.error, R.string.signup_captcha_error)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the chosen flag's drawable id; 0 means no country has been picked yet.
        outState.putInt("countryCodeImage", countryCodeImage)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        val imageResource = savedInstanceState.getInt("countryCodeImage")
        // 0 is skipped so the button keeps its layout default when no flag was ever chosen.
        if (imageResource != 0) {
            countryCodeImage = imageResource
            findViewById<ImageButton?>(R.id.selectCodeButton)?.setImageResource(imageResource)
        }
    }

    var countryPicker: CenteredListView? = null
    var countryAdapter: Adapter? = null
    private var countryCodeImage = 0

    /**
     * Builds the picker dialog once and reuses it on every tap of the code button. The list starts
     * at index 0 and does not wrap; scrolling only records the index in the adapter, and nothing
     * is applied until OK calls setFlagAndNumberCountry. Cancel leaves the phone field and flag
     * unchanged.
     */
    private fun initPicker() {
        val builder = AlertDialog.Builder(this)
        val inflater = LayoutInflater.from(this)
        val v = inflater.inflate(R.layout.centered_list_layout, null)
        countryPicker = v.findViewById<View>(R.id.yearPicker) as CenteredListView
        countryAdapter = Adapter(this, CountriesCodeManager.countryList())

        countryPicker?.setAdapter(countryAdapter)
        countryPicker?.setCellHeight(DIPConvertor.dptopx(48))
        countryPicker?.setSelectedIndex(0)
        countryAdapter?.setCurrentPosition(0)
        countryPicker?.setInfinite(false)

        builder.setCancelable(false)
        builder.setView(v)
        val dialog = builder.setPositiveButton(R.string.ok) { dialog, which -> setFlagAndNumberCountry() }
            .setNegativeButton(R.string.cancel, null).create()
        countryPicker?.setOnItemSelectedListener(object : CenteredListView.OnItemSelectedListener {
            override fun onItemSelected(view: CenteredListView?, index: Int) {
                countryAdapter?.setCurrentPosition(index)
            }
        })
        val selectCodeButton = findViewById<ImageButton>(R.id.selectCodeButton)
        selectCodeButton?.setOnClickListener { dialog.show() }
    }

    private fun setFlagAndNumberCountry() {
        // The adapter's own position field, updated by the picker listener, picks the entry; it is
        // not ArrayAdapter state.
        val name: String? = if (countryAdapter != null) countryAdapter!!.getItem(countryAdapter!!.position) else null

        var code = "+"
        code += CountriesCodeManager.getCode(name)
        // The phone field is replaced with just the prefix, dropping any number already typed.
        findViewById<EditText>(R.id.phoneEdit)?.setText(code)
        if ("USA (+1)" == name) {
            // For this entry only, the flag lookup uses the key "+1U" rather than the plain "+1"
            // prefix written into the phone field.
            code = "+1U"
        }
        val flagName = CountriesFlagManager().getFlagCode(code)
        if (flagName != null) {
            // getIdentifier returns 0 when no drawable has that name, which the next check turns
            // into the empty flag.
            val resID =
                resources.getIdentifier(flagName, "drawable", packageName)
            if (resID != 0) {
                countryCodeImage = resID

                findViewById<ImageButton?>(R.id.selectCodeButton)?.setImageResource(resID)
            } else {
                countryCodeImage = R.drawable.empty_flag
                findViewById<ImageButton?>(R.id.selectCodeButton)?.setImageResource(countryCodeImage)
            }
        } else {
            countryCodeImage = R.drawable.empty_flag
            findViewById<ImageButton?>(R.id.selectCodeButton)?.setImageResource(R.drawable.empty_flag)
        }
    }

    /**
     * Holds the picker's country strings and the index last reported by the picker.
     */
    inner class Adapter(context: Context, objects: List<String>) :
        ArrayAdapter<String>(context, R.layout.year_list_cell, objects) {
        var position = 0

        fun setCurrentPosition(position: Int) {
            this.position = position
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled view is reused as a StringListCell; otherwise a new one is inflated, and
            // either way it shows the string at this position.
            var convertView = convertView
            if (convertView != null) {
                convertView = convertView as StringListCell
            } else {
                convertView = layoutInflater.inflate(R.layout.string_list_cell, null) as StringListCell
            }
            convertView.setItem(getItem(position))
            return convertView
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Runs before the request-code checks so the Facebook callback fires whatever code the
        // result carries.
        callbackManagerFacebook.onActivityResult(requestCode, resultCode, data)
        // The first matching branch wins: an OK result under RC_AUTH, then any result under
        // RC_SIGN_IN, then APP_UPDATE.
        when {
            resultCode == RESULT_OK && requestCode == RC_AUTH -> {
                val token = data?.getStringExtra("token")
                val secret = data?.getStringExtra("secret")
                // Token, secret and social id come from the extras; a missing soc_id becomes 0.
                login(data?.getIntExtra("soc_id", 0) ?: 0, token, secret, null)
            }

            requestCode == RC_SIGN_IN -> {
                if (googleComponent != null) {
                    val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                    // The Google component handles the result and calls back with a token, which
                    // is logged in with social network id 3.
                    googleComponent?.handleSignInResult(task) {
                        login(3, it, null, null)
                    }
                }
            }

            APP_UPDATE == requestCode -> {
                // Cancelling the app update flow closes this screen.
                if (RESULT_CANCELED == resultCode) {
                    finish()
                }
            }
        }
    }

    /**
     * Returns early when notifyUserIfNoConnection reports true. Otherwise a progress dialog stays
     * up until LoginTask reports completion, failure or cancellation. The social-login flag is set
     * in LoginPreference while the task runs and cleared on each of those outcomes.
     */
    private fun login(socNetworkId: Int, token: String?, tokenSecret: String?, uuid: String?) {
        if (InternetConnection.getInstant().notifyUserIfNoConnection(this@RegistrationActivity)) return

        val dialogHelper = DialogHelper(this).apply { showProgressDialog() }

        LoginTask(this, socNetworkId, token, tokenSecret, uuid, object : LoginTask.OnLoginListener {
            override fun onLoginStarted() {
                LoginPreference.getInstance().setIsLoginWithSocial(true)
            }

            override fun onLoginComplete(needStartMainHall: Boolean?) {
                LoginPreference.getInstance().setIsLoginWithSocial(false)
                dialogHelper.hideDialog()

                // successfulAuth is set for every social network id except 2; the activity then
                // finishes in all cases.
                if (socNetworkId != 2) {
                    UserPreference.getInstance().successfulAuth = true
                }

                finish()
            }

            override fun onLoginFailed() {
                LoginPreference.getInstance().setIsLoginWithSocial(false)
                dialogHelper.hideDialog()
            }

            override fun onLoginCancelled() {
                LoginPreference.getInstance().setIsLoginWithSocial(false)
                dialogHelper.hideDialog()
            }
        }).launch()
    }

    override fun isAuthorizationRequires() = false

    /**
     * Each run cancels the previous check job, blanks the note, and starts a new check for the
     * current username.
     */
    val r: Runnable = object : Runnable {
        override fun run() {
            activeCheckNameTask?.cancel()

            findViewById<TextView>(R.id.checkLoginNote)?.text = ""
            findViewById<TextView>(R.id.checkLoginNote)?.setTextColor(Color.BLACK)

            val name = findViewById<EditText>(R.id.username)?.text.toString()

            activeCheckNameTask = coroutineScope.launch {
                // The launched block runs after the assignment above completes, so the hash passed
                // here belongs to the new job.
                regHelper.launchCheckNameTask(name, activeCheckNameTask.hashCode()) { code, message, hash ->
                    if (activeCheckNameTask.hashCode() == hash) {
                        // A null code is treated like a failure. Success shows the name in green
                        // and unlocks the password fields; failure turns the note red and locks
                        // them.
                        if (code != null && code == 0) {
                            findViewById<TextView>(R.id.checkLoginNote)?.text = String.format(getString(R.string.signup_note1_available), findViewById<EditText>(R.id.username)?.text.toString())
                            findViewById<TextView>(R.id.checkLoginNote)?.setTextColor(Color.argb(0xFF, 0, 0x80, 0))

                            findViewById<EditText>(R.id.confirm_passwd)?.isEnabled = true
                            findViewById<EditText>(R.id.passwd)?.isEnabled = true
                        } else {
                            // Messages mentioning "Name" are replaced with the localized
                            // unavailable text; any other server message is shown as it is.
                            if (message != null && message.contains("Name")) {
                                findViewById<TextView>(R.id.checkLoginNote)?.text = String.format(getString(R.string.signup_note1_unavailable), findViewById<EditText>(R.id.username)?.text.toString())
                            } else {
                                findViewById<TextView>(R.id.checkLoginNote)?.text = message
                            }
                            findViewById<TextView>(R.id.checkLoginNote)?.setTextColor(Color.RED)

                            findViewById<EditText>(R.id.passwd)?.isEnabled = false
                            findViewById<EditText>(R.id.confirm_passwd)?.isEnabled = false
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Request codes matched in onActivityResult.
         */
        private const val APP_UPDATE = 30
        private const val RC_AUTH = 3
        private const val RC_SIGN_IN = 9001
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

}
