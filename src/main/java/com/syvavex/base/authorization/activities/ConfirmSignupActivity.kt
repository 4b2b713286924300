/*
 * Lets a user confirm their signup either by email or by phone, switching the form between the two
 * modes through a radio group. In email mode a single request sends the entered address through
 * SendCodeInteractor. In phone mode the user picks a country code from a dialog list and requests
 * an SMS code through Firebase phone authentication, which stores a verification id. The user then
 * submits the received code: the activity signs in to Firebase with it and sends the resulting
 * phone number and uid to the backend. The fields mVerificationId, userPhone and userUid carry
 * state between these asynchronous steps, so a code must be requested before one can be submitted.
 */
package com.syvavex.base.authorization.activities

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.data.model.registration.RegistrationRequest
import com.syvavex.base.data.network.ApiService
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.RegistrationInteractor
import com.syvavex.base.data.network.interactors.SendCodeInteractor
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.utils.CountriesCodeManager
import com.syvavex.base.utils.StringListCell
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.zenberel.utils.CenteredListView
import com.zenberel.utils.DIPConvertor
import com.zenberel.utils.Log
import com.zenberel.utils.MessageBox
import com.zenberel.utils.SafeProgressDialog

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ConfirmSignupActivity : BaseActivity() {
    private var mAuth: FirebaseAuth? = null
    /**
     * Runs on the main dispatcher, so the work launched in asyncEmail can show dialogs and read
     * views directly.
     */
    val scope = CoroutineScope(Dispatchers.Main)
    private val api: ApiService = NetworkClient.getInstance().api
    private val registrationInteractor = RegistrationInteractor(api)
    /**
     * Filled from HTTPClient in onCreate; the backend request in setPhoneTask reads the user from
     * HTTPClient again rather than from this field.
     */
    private var username: String? = null
    /**
     * Holds the dialling code chosen in the picker until Firebase sign-in succeeds, after which it
     * is overwritten with the verified number that setPhoneTask sends.
     */
    private var userPhone: String? = null
    private var userUid: String? = null
    /**
     * Set only in onCodeSent; submitButtonClick refuses to verify a phone code while this is still
     * null.
     */
    private var mVerificationId: String? = null
    internal val sendCodeInteractor = SendCodeInteractor(api)

    var countryPicker: CenteredListView? = null
    var countryAdapter: Adapter? = null

    override fun isAuthorizationRequires() = true

    /**
     * The order matters: the views start hidden before any listener can show them, and mAuth is
     * created before the submit button can start phone verification.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.confirm_signup_layout)

        setButtonVisibility()

        mAuth = FirebaseAuth.getInstance()

        val intent = intent
        if (intent != null) {
            val ex = intent.extras
            if (ex != null) {
                ex.get("noPass")?.toString() ?: "0"
            }
        }
        this.username = HTTPClient.getInstance().user

        setOnClickListener()

        initPicker()
    }

    private fun setOnClickListener() {
        // Each branch of this listener resets the shared input to an empty, enabled field and
        // shows the confirm controls. Only the label, left padding, input type and the phone-only
        // widgets differ between the branches.
        val group = findViewById<RadioGroup>(R.id.confirmGroup)
        if (group != null)
            group!!.setOnCheckedChangeListener { group, checkedId ->
                // checkedId is the RadioButton selected
                if (checkedId == R.id.emailRadioButton) {
                    // Converts 60dp to pixels and rounds by adding 0.5 before truncating. For
                    // example, at density 2.0 this gives 120.5, which becomes 120 px; the padding
                    // leaves room for the label drawn over the field.
                    val px = (60 * resources.displayMetrics.density + 0.5f).toInt()
                    val text = (findViewById<View>(R.id.confirmTextView) as TextView?)
                    if (text != null) {
                        text!!.setText(R.string.vip_signup_email1)
                    }
                    if (findViewById<View>(R.id.confirmEditText) as EditText? != null) {
                        (findViewById<View>(R.id.confirmEditText) as EditText?)!!.setPadding(px, 0, 0, 0)
                    }
                    if (findViewById<View>(R.id.confirmEditText) as EditText? != null) {
                        (findViewById<View>(R.id.confirmEditText) as EditText?)!!.setText("")
                    }
                    if (findViewById<View>(R.id.confirmEditText) as EditText? != null) {
                        (findViewById<View>(R.id.confirmEditText) as EditText?)!!.inputType = InputType.TYPE_CLASS_TEXT
                    }
                    if (findViewById<View>(R.id.confirmEditText) as EditText? != null) {
                        (findViewById<View>(R.id.confirmEditText) as EditText?)!!.isEnabled = true
                    }
                    if (findViewById<View>(R.id.confirmFrameLayout) as FrameLayout? != null) {
                        (findViewById<View>(R.id.confirmFrameLayout) as FrameLayout?)!!.visibility = View.VISIBLE
                    }
                    if (findViewById<View>(R.id.confirmButton) as Button? != null) {
                        (findViewById<View>(R.id.confirmButton) as Button?)!!.visibility = View.VISIBLE
                    }

                    if (findViewById<View>(R.id.phoneBlock) as LinearLayout? != null) {
                        (findViewById<View>(R.id.phoneBlock) as LinearLayout?)!!.visibility = View.GONE
                    }

                    if (findViewById<View>(R.id.selectCodeButton) as Button? != null) {
                        (findViewById<View>(R.id.selectCodeButton) as Button?)!!.visibility = View.GONE
                    }
                } else if (checkedId == R.id.phoneRadioButton) {
                    // Uses a narrower 20dp inset for the single "+" label. For example, at density
                    // 3.0 this gives 60.5, which becomes 60 px.
                    val px = (20 * resources.displayMetrics.density + 0.5f).toInt()

                    if (findViewById<View>(R.id.confirmTextView) as TextView? != null) {
                        (findViewById<View>(R.id.confirmTextView) as TextView?)!!.setText("+")
                    }
                    if (findViewById<View>(R.id.confirmEditText) as EditText? != null) {
                        (findViewById<View>(R.id.confirmEditText) as EditText?)!!.setPadding(px, 0, 0, 0)
                    }
                    if (findViewById<View>(R.id.confirmEditText) as EditText? != null) {
                        (findViewById<View>(R.id.confirmEditText) as EditText?)!!.setText("")
                    }
                    if (findViewById<View>(R.id.confirmEditText) as EditText? != null) {
                        (findViewById<View>(R.id.confirmEditText) as EditText?)!!.inputType = InputType.TYPE_CLASS_PHONE
                    }
                    if (findViewById<View>(R.id.confirmEditText) as EditText? != null) {
                        (findViewById<View>(R.id.confirmEditText) as EditText?)!!.isEnabled = true
                    }
                    if (findViewById<View>(R.id.confirmFrameLayout) as FrameLayout? != null) {
                        (findViewById<View>(R.id.confirmFrameLayout) as FrameLayout?)!!.visibility = View.VISIBLE
                    }
                    if (findViewById<View>(R.id.confirmButton) as Button? != null) {
                        (findViewById<View>(R.id.confirmButton) as Button?)!!.visibility = View.VISIBLE
                    }

                    if (findViewById<View>(R.id.phoneBlock) as LinearLayout? != null) {
                        (findViewById<View>(R.id.phoneBlock) as LinearLayout?)!!.visibility = View.VISIBLE
                    }

                    if (findViewById<View>(R.id.selectCodeButton) as Button? != null) {
                        (findViewById<View>(R.id.selectCodeButton) as Button?)!!.visibility = View.VISIBLE
                    }

                }
            }

        // Starts phone verification with the number typed into the shared field, prefixed with
        // "+". The number must already include the country code, which the picker dialog writes
        // into that field.
        val submitCodeButton = findViewById<Button>(R.id.submitCodeButton)
        if (submitCodeButton != null)
            submitCodeButton!!.setOnClickListener {
                var phoneNumber = "+" + (findViewById<View>(R.id.confirmEditText) as EditText?)?.text.toString()
                if (phoneNumber.length > 0) {
                    if (phoneNumber.substring(0,1) == "+")
                        sendVerificationCode(phoneNumber)
                    else
                        MessageBox.show(this@ConfirmSignupActivity, R.string.error, R.string.number_format)
                } else {
                    MessageBox.show(this@ConfirmSignupActivity, R.string.error, R.string.confirm_phone_error)
                }
            }
    }

    /**
     * Hides the country-code button, the input frame, the phone block and the confirm button.
     * Until a radio option is chosen, the form therefore shows no input.
     */
    private fun setButtonVisibility() {
        if (findViewById<View>(R.id.selectCodeButton) as Button? != null) {
            (findViewById<View>(R.id.selectCodeButton) as Button?)!!.visibility = View.GONE
        }

        if (findViewById<View>(R.id.confirmFrameLayout) as FrameLayout? != null) {
            (findViewById<View>(R.id.confirmFrameLayout) as FrameLayout?)!!.visibility = View.GONE
        }

        if (findViewById<View>(R.id.phoneBlock) as LinearLayout? != null) {
            (findViewById<View>(R.id.phoneBlock) as LinearLayout?)!!.visibility = View.GONE
        }

        if (findViewById<View>(R.id.confirmButton) as Button? != null) {
            (findViewById<View>(R.id.confirmButton) as Button?)!!.visibility = View.GONE
        }
    }

    /**
     * Handles both modes. An empty main field is rejected first. Email mode then sends the request
     * directly. Phone mode needs both a typed code and a verification id from onCodeSent. If no
     * radio option is checked, nothing happens.
     */
    fun submitButtonClick(v: View) {
        var length = (findViewById<View>(R.id.confirmEditText) as EditText?)?.text.toString().length
        if (length == 0) {
            MessageBox.show(this, R.string.error, R.string.vip_signup_validation)
        } else {
            val group = findViewById<RadioGroup>(R.id.confirmGroup)
            if (group != null && group!!.checkedRadioButtonId == R.id.emailRadioButton) {
                asyncEmail()
            } else if (group != null && group!!.checkedRadioButtonId == R.id.phoneRadioButton) {
                var capthca = (findViewById<View>(R.id.confirmCodeEditText) as EditText?)?.text.toString()
                length = capthca.length
                if (length > 0 && mVerificationId != null) {
                    verifyVerificationCode(capthca)
                } else {
                    MessageBox.show(this@ConfirmSignupActivity, R.string.error, R.string.signup_reg_captcha_error)
                }
            }
        }
    }

    /**
     * Shows a progress dialog, sends the "resend_code" request with the typed address, and
     * dismisses the dialog in the callback before reading the result.
     */
    private fun asyncEmail() {
        scope.launch {
            val progressDialog = SafeProgressDialog.show(this@ConfirmSignupActivity, getString(R.string.wait), null)
            sendCodeInteractor.resendCode("resend_code",
                (findViewById<View>(R.id.confirmEditText) as EditText?)?.text.toString()) { response, throwable ->

                progressDialog?.dismiss()

                if (throwable != null) {
                    MessageBox.show(this@ConfirmSignupActivity, R.string.error, throwable.message)
                } else {
                    // A missing response is treated as code 99, so it takes the generic
                    // wrong-email message. Code 0 means success, and 18 selects the wrong-code
                    // message.
                    val code = response?.code ?: 99
                    if (code != 0) {
                        if (code == 18) {
                            MessageBox.show(this@ConfirmSignupActivity, R.string.error, R.string.confirm_email_error_wrong_code)
                        } else {
                            MessageBox.show(this@ConfirmSignupActivity, R.string.error, R.string.change_email_error_wrong_email)
                        }
                    } else {

                        val message = getString(R.string.confirm_signup_complete1)

                        // The dialog cannot be cancelled, so the only way out is OK, which
                        // finishes the activity.
                        AlertDialog.Builder(this@ConfirmSignupActivity)
                                .setCancelable(false)
                                .setPositiveButton(R.string.ok, DialogInterface.OnClickListener { dialog, id -> finish() })
                                .setMessage(message)
                                .setTitle(R.string.success)
                                .create().show()
                    }
                }
            }
        }
    }

    /**
     * Asks Firebase to send an SMS to the given number with a 60-second timeout. The callbacks
     * fill the code field, report errors, or store the verification id. mAuth must already be set
     * by onCreate, because it is dereferenced with !!.
     */
    private fun sendVerificationCode(mobile: String) {

        val options = PhoneAuthOptions.newBuilder(mAuth!!)
                .setPhoneNumber(mobile) // Phone number to verify
                .setTimeout(60L, TimeUnit.SECONDS)  // Timeout and unit
                .setActivity(this)                 // Activity (for callback binding)
                .setCallbacks(object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    // When Firebase completes verification on its own, this only copies the
                    // detected SMS code into the code field. The user still has to press submit to
                    // sign in.
                    override fun onVerificationCompleted(phoneAuthCredential: PhoneAuthCredential) {
                        val code = phoneAuthCredential.smsCode

                        //sometime the code is not detected automatically
                        //in this case code will be null
                        //so user has to manually enter the code
                        if (code != null) {
                            val codeEdit = findViewById<EditText>(R.id.confirmCodeEditText) as EditText?
                            codeEdit?.setText(code)
                        }
                    }

                    override fun onVerificationFailed(e: FirebaseException) {
                        Toast.makeText(this@ConfirmSignupActivity, e.message, Toast.LENGTH_LONG).show()
                    }

                    // Keeps the verification id so that verifyVerificationCode can build a
                    // credential from it and the code the user types.
                    override fun onCodeSent(s: String, forceResendingToken: PhoneAuthProvider.ForceResendingToken) {
                        super.onCodeSent(s, forceResendingToken)
                        //storing the verification id that is sent to the user
                        mVerificationId = s

                        MessageBox.show(this@ConfirmSignupActivity, R.string.success, R.string.confirm_code_send)
                    }
                })        // OnVerificationStateChangedCallbacks
                .build()
        PhoneAuthProvider.verifyPhoneNumber(options)
    }


    /**
     * Pairs the stored verification id with the typed code. Calls that come through
     * submitButtonClick always have a non-null id, so the fallback is not reached from there.
     */
    private fun verifyVerificationCode(code: String) {
        //creating the credential
        val credential = PhoneAuthProvider.getCredential(mVerificationId ?: "", code)

        //signing the user
        signInWithPhoneAuthCredential(credential)
    }

    /**
     * Sign-in results arrive on this activity because it is passed as the listener's activity. On
     * success, the phone number and uid of the signed-in Firebase user become the values sent to
     * the backend.
     */
    private fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        mAuth?.signInWithCredential(credential)?.addOnCompleteListener(this) { task ->
            if (task.isSuccessful) {
                userPhone = task.result?.user?.phoneNumber
                userUid = task.result?.user?.uid
                setPhoneTask()
            } else {
                MessageBox.show(this@ConfirmSignupActivity, R.string.error, R.string.signup_captcha_error)
            }
        }
    }

    /**
     * Sends a "setphone" request with the current user, the session, the verified phone and the
     * Firebase uid; the remaining fields are null. Only a thrown error counts as failure here, so
     * any response without an exception shows the success dialog.
     */
    private fun setPhoneTask() {

        val progressDialog = SafeProgressDialog.show(this@ConfirmSignupActivity, getString(R.string.loading),
                        getString(R.string.wait))

        registrationInteractor.setPhoneTask(
            RegistrationRequest(
                HTTPClient.getInstance().user,
                HTTPClient.getInstance().session,
                null,
                userPhone,
                null,
                null,
                "setphone",
                userUid,
                null
            )
        ) { response, throwable ->
            progressDialog?.dismiss()

            // The error is logged only when Log.LOG_ENABLED is set, but the user sees the failure
            // message either way.
            if (throwable != null) {
                if (Log.LOG_ENABLED) {
                    Log.e("Failed to register")
                }
                MessageBox.show(this@ConfirmSignupActivity, R.string.error, R.string.signup_failed)
            } else {
                val message = getString(R.string.confirm_signup_complete)

                AlertDialog.Builder(this@ConfirmSignupActivity)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, DialogInterface.OnClickListener { dialog, id -> finish() })
                        .setMessage(message)
                        .setTitle(R.string.signup_success_title)
                        .create().show()
            }
        }
    }

    /**
     * Builds the country-code dialog once, at creation time. The select-code button only shows it.
     * The list's selected position is tracked in the adapter, and the dialog reads it when OK is
     * pressed.
     */
    private fun initPicker() {
        val builder = AlertDialog.Builder(this)
        val inflater = LayoutInflater.from(this)

        val view = inflater.inflate(R.layout.centered_list_layout, null)
        // The list view in this layout has the id yearPicker; here it serves as the country list.
        countryPicker = view.findViewById<View>(R.id.yearPicker) as CenteredListView
        val listCountries = CountriesCodeManager.countryList()
        countryAdapter = Adapter(this, listCountries)

        countryPicker!!.setAdapter(countryAdapter)
        countryPicker!!.setCellHeight(DIPConvertor.dptopx(48))
        // Starts the list and the adapter at index 0 so that they agree on the current position
        // before the user scrolls.
        countryPicker!!.setSelectedIndex(0)
        countryAdapter!!.setCurrentPosition(0)
        countryPicker!!.setInfinite(false)

        builder.setCancelable(false)
        builder.setView(view)

        // The negative button carries the OK label and applies the choice, while the positive
        // button, labelled cancel, only closes the dialog. Applying the choice shows the selected
        // country entry on the button, maps that text to a dialling code, and puts the code into
        // the main field as the start of the number.
        val dialog = builder.setNegativeButton(R.string.ok,
                DialogInterface.OnClickListener { dialogInterface, i ->
                    (findViewById<View>(R.id.selectCodeButton) as Button?)?.setText(countryAdapter?.getItem(countryAdapter?.currentPoition ?: 0))
                    // The code is derived from the button text just set, so it depends on
                    // CountriesCodeManager.getCode understanding the same strings that countryList
                    // produced.
                    userPhone = CountriesCodeManager.getCode((findViewById<View>(R.id.selectCodeButton) as Button?)?.text.toString())

                    (findViewById<View>(R.id.confirmEditText) as EditText?)?.setEnabled(true)
                    (findViewById<View>(R.id.confirmEditText) as EditText?)?.setText(userPhone)
                })
                .setPositiveButton(R.string.cancel, null)
                .create()

        // Mirrors every scroll selection into the adapter, because the OK handler reads the
        // position from the adapter, not from the list view.
        countryPicker?.setOnItemSelectedListener(object: CenteredListView.OnItemSelectedListener {
            override fun onItemSelected(view: CenteredListView?, itemPosition: Int) {
                countryAdapter?.setCurrentPosition(itemPosition)
            }

        })

        // opens the country code picker
        (findViewById<View>(R.id.selectCodeButton) as Button?)?.setOnClickListener { dialog.show() }
    }

    /**
     * An inner class, so getView can use the activity's layoutInflater. The layout passed to
     * ArrayAdapter is not used for the rows, because getView builds every row itself.
     */
    inner class Adapter(context: Context, objects: List<String>) : ArrayAdapter<String>(context, R.layout.year_list_cell, objects) {

        /**
         * Index of the entry currently selected in the picker. It is written through
         * setCurrentPosition and read by the dialog's OK handler.
         */
        var currentPoition: Int = 0

        fun setCurrentPosition(p: Int) {
            currentPoition = p
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a recycled row when one is given, assuming it is a StringListCell; otherwise
            // it inflates a new string_list_cell. Either way the row is then filled with the
            // country string at this position.
            val cell = convertView as StringListCell?
                    ?: layoutInflater.inflate(R.layout.string_list_cell, null) as StringListCell

            cell.setItem(getItem(position))

            return cell
        }


    }

}
