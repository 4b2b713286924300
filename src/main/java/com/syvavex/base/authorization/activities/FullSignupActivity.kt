/*
 * Collects a player's name, birth year, gender, country and, for the USA, state and postal code,
 * sends them as a full registration request, and on success starts a new login before closing.
 * onCreate wires the views and starts an account fetch. That fetch's callback updates the cached
 * player's account info and only then builds the three picker dialogs and attaches them to the
 * country, year and state buttons. Submitting checks the fields and the terms box, runs a zip
 * check once for USA entries, and then calls signUpVIP. isCountryUSA and countryValue are written
 * by the picker setup and the country dialog, and are read by validation and by the request.
 */
package com.syvavex.base.authorization.activities

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import com.syvavex.base.BaseActivity
import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import com.syvavex.base.authorization.LoginTask
import com.syvavex.base.data.model.fullSignUp.FullSignUpRequest
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.AccountInteractor
import com.syvavex.base.data.network.interactors.FullSignUpInteractor
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.manageaccount.CountriesManager
import com.syvavex.base.model.Player
import com.syvavex.base.support.WebViewActivity
import com.syvavex.base.utils.StringListCell
import com.zenberel.utils.CenteredListView
import com.zenberel.utils.DIPConvertor
import com.zenberel.utils.MessageBox
import com.zenberel.utils.SafeProgressDialog

import java.io.Serializable
import java.util.GregorianCalendar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Each picker dialog writes its choice into a button's text, and the submit path reads the form
 * back from those buttons and the edit texts instead of keeping a separate model.
 */
class FullSignupActivity : BaseActivity() {
    /**
     * Null when connectManager has no TCP client, data provider or player; every later use goes
     * through ?. so a null player simply skips the account update and the geo preselection.
     */
    internal val currentPlayer: Player?
    var yearAdapter: Adapter? = null
    /**
     * Holds the USA state list; its currentPoition follows the state picker's selection.
     */
    var stateAdapter: Adapter? = null
    /**
     * Assigned only inside initPickers, so it stays null until the account call has returned.
     */
    var countryPicker: CenteredListView? = null
    var statePicker: CenteredListView? = null
    internal var editYear: Button? = null
    /**
     * Decides whether validation requires state and postal code and whether submit goes through
     * checkZip; set by initLocationView and by the country dialog's OK.
     */
    private var isCountryUSA: Boolean = false
    private var stateEdit: Button? = null
    private var countryEdit: Button? = null
    var countryAdapter: Adapter? = null
    /**
     * Becomes true after a zip check answers with a non-zero code, so the next submit skips the
     * check; a failed network call leaves it unchanged.
     */
    internal var userWasWarned: Boolean = false

    /**
     * Set from the country preselected by the account's geo code (entry 0 without one), then from
     * the country dialog's OK.
     */
    internal var countryValue: String = "Not USA"
    /**
     * Only its first letter is sent, so "Male" becomes "M" and "Female" becomes "F".
     */
    internal var genderValue: String = "Male"
    /**
     * Bound to the main dispatcher, so the launched blocks touch views on the UI thread.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main)
    /**
     * Fallback code used when a callback gives no error but also no response; it matches no
     * success case, so it lands in the generic failure branch.
     */
    internal val BAD_RESPONSE = 99

    /**
     * Both interactors below share this one API instance.
     */
    private val api = NetworkClient.instance.getApi()
    internal val accountInteractor: AccountInteractor = AccountInteractor(api)
    internal val fullInteractor: FullSignUpInteractor = FullSignUpInteractor(api)

    /**
     * Runs at construction, before onCreate, so connectManager must already be usable at that
     * point.
     */
    init {
        val cm = connectManager
        currentPlayer = cm.tcpClient?.dataProvider?.currentPlayer
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complete_registration)

        (findViewById<View>(R.id.radio_male_button) as RadioButton).setTextColor(resources.getColor(R.color.text_white))
        editYear = findViewById(R.id.editYear)
        stateEdit = findViewById(R.id.stateEdit)
        countryEdit = findViewById(R.id.countryEdit)

        val header = findViewById<View>(R.id.header)
        val headerTitle = header.findViewById<TextView>(R.id.headerTitle)
        headerTitle.setText(getString(R.string.confirm_signup_complete_reg))

        val versionName = findViewById<TextView>(R.id.tvVersionName)
        versionName?.setText("v." + BaseApplication.instance.getVersionName())

        val lastNameEdit = findViewById<EditText>(R.id.lastNameEdit)
        if (lastNameEdit != null) {
            lastNameEdit.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                    // Done, Next or an Enter key-down hides the keyboard and consumes the event;
                    // any other action falls through to the default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || event != null && event!!.getKeyCode() == KeyEvent.KEYCODE_ENTER && event!!.getAction() == KeyEvent.ACTION_DOWN) {
                        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.lastNameEdit)?.applicationWindowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                        return true
                    }
                    return false
                }
            })
        }

        // The pickers are built inside this call's callback, so until the account response arrives
        // the country, year and state buttons have no click handlers.
        getPLayerInfo()
        setClickListener()
        logEvent("CR_start_complete_registration")
    }

    private fun setClickListener() {
        val groupGender = findViewById<RadioGroup>(R.id.genderGroup)
        groupGender?.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                if (checkedId == R.id.radio_male_button) {
                    genderValue = "Male"
                    (findViewById<View>(R.id.radio_male_button) as RadioButton).setTextColor(resources.getColor(R.color.text_white))
                    (findViewById<View>(R.id.radio_female_button) as RadioButton).setTextColor(resources.getColor(R.color.text_black))
                } else if (checkedId == R.id.radio_female_button) {
                    genderValue = "Female"
                    (findViewById<View>(R.id.radio_male_button) as RadioButton).setTextColor(resources.getColor(R.color.text_black))
                    (findViewById<View>(R.id.radio_female_button) as RadioButton).setTextColor(resources.getColor(R.color.text_white))
                }
            }
        })
        val submitButton = findViewById<Button>(R.id.submitButton)
        submitButton.setOnClickListener { sumbitButtonClick() }

        val buttonBack = findViewById<LinearLayout>(R.id.buttonBack)
        buttonBack.setOnClickListener { finish() }
    }

    /**
     * Checks the fields first and the terms box second, so an empty field message takes priority
     * over the terms message.
     */
    fun sumbitButtonClick() {
        var allFieldsAreFilled: Boolean
        var errorMSG: String? = null

        // USA entries need six fields filled, all others need four; a missing view counts as empty
        // because the safe call yields null.
        if (isCountryUSA) {
            allFieldsAreFilled = !(
                    (findViewById<View>(R.id.firstNameEdit) as EditText?)?.getText().isNullOrEmpty() ||
                            (findViewById<View>(R.id.lastNameEdit) as EditText?)?.getText().isNullOrEmpty() ||
                            editYear?.getText().isNullOrEmpty() ||
                            (findViewById<View>(R.id.postalCodeEdit) as EditText?)?.getText().isNullOrEmpty() ||
                            (stateEdit)?.getText().isNullOrEmpty() ||
                            (countryEdit)?.getText().isNullOrEmpty())
            if (!allFieldsAreFilled)
                errorMSG = this.getResources().getString(R.string.vip_signup_validation)
        } else {
            allFieldsAreFilled = !(
                    (findViewById<View>(R.id.firstNameEdit) as EditText?)?.getText().isNullOrEmpty() ||
                            (findViewById<View>(R.id.lastNameEdit) as EditText?)?.getText().isNullOrEmpty() ||
                            editYear?.getText().isNullOrEmpty() ||
                            (countryEdit)?.getText().isNullOrEmpty())
            if (!allFieldsAreFilled)
                errorMSG = this.getResources().getString(R.string.vip_signup_validation)
        }

        if (allFieldsAreFilled) {
            val chekBox = findViewById<CheckBox>(R.id.termsCheckBox)
            // A layout without the terms box skips this check instead of failing.
            if (chekBox != null && !chekBox.isChecked()) {
                allFieldsAreFilled = false
                errorMSG = this.getResources().getString(R.string.vip_signup_validation3)
            }
        }

        // USA: the first submit checks the zip, and after one rejection the next submit registers
        // directly. Other countries register at once.
        if (allFieldsAreFilled) {
            if (isCountryUSA) {
                // After one zip warning the user may submit without another check
                if (userWasWarned) {
                    signUpVIP()
                } else {
                    checkZip()
                }
            } else {
                signUpVIP()
            }
        } else {
            MessageBox.show(this, "Error", errorMSG)
        }
    }

    /**
     * Reads every field at send time; state and postal code are sent as they are, even when they
     * are hidden for a non-USA country.
     */
    internal fun signUpVIP() {

        uiScope.launch {
            val progress = SafeProgressDialog.show(this@FullSignupActivity, getString(R.string.wait), null)

            val first = (findViewById<View>(R.id.firstNameEdit) as EditText?)?.text.toString()
            val last = (findViewById<View>(R.id.lastNameEdit) as EditText?)?.text.toString()
            val age = editYear?.text.toString()
            // Assumes genderValue is non-empty, which holds because it is only ever set to "Male"
            // or "Female".
            val gender = genderValue.substring(0, 1)
            // countryValue is what is sent, not the country button's text; it holds a code, or ""
            // when no code was found.
            val country = countryValue
            val state = (stateEdit)?.text.toString()
            val zip = (findViewById<View>(R.id.postalCodeEdit) as EditText?)?.getText().toString()
            val signUpContest = 1.toString()

            val request = FullSignUpRequest(
                firstName = first,
                lastName = last,
                birthYear = age,
                gender = gender,
                countryCode = country,
                us_state = state,
                postalCode = zip,
                signUpContest = signUpContest,
                signupUid = "vip_reg"
            )


            // On a transport error the dialog is closed and a failure is shown; otherwise the
            // response code picks the outcome, with a null response mapped to BAD_RESPONSE.
            fullInteractor.setFullRegistration(request) { res, e ->
                res.let {
                    if (e != null) {
                        Log.e(ContentValues.TAG, "VIP registration failed.")
                        logEvent("CR_fail_complete_registration")
                        MessageBox.show(this@FullSignupActivity, R.string.error, R.string.vip_signup_failed)
                        progress?.dismiss()
                    } else {
                        progress?.dismiss()
                        // Example: a response with code 38 shows the bad zip message without
                        // logging a failure event; 99 or any other unlisted code shows the generic
                        // failure and logs it.
                        val code = res?.code ?: BAD_RESPONSE
                        when (code) {
                            0 -> {
                                val builder = AlertDialog.Builder(this@FullSignupActivity)
                                // Not cancelable, so the only way out is OK, which starts the
                                // login and closes this screen.
                                builder.setCancelable(false)
                                builder
                                    .setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
                                        override fun onClick(dialogInterface: DialogInterface?, i: Int) {
                                            // The new login reuses the user, password and session
                                            // already held by HTTPClient.
                                            val user = HTTPClient.instance.user
                                            val password = HTTPClient.instance.password
                                            val session = HTTPClient.instance.session
                                            val lTask = LoginTask(
                                                this@FullSignupActivity,
                                                user,
                                                password,
                                                session,
                                                object : LoginTask.OnLoginListener {
                                                    override fun onLoginStarted() {}

                                                    override fun onLoginComplete(needStartMainHall: Boolean?) {
                                                        this@FullSignupActivity.finish()
                                                    }

                                                    override fun onLoginFailed() {}

                                                    override fun onLoginCancelled() {
                                                        this@FullSignupActivity.finish()
                                                    }
                                                })

                                            // The task is launched and the activity finishes on
                                            // the very next line, without waiting for the
                                            // listener's callbacks.
                                            lTask.launch(null)

                                            this@FullSignupActivity.finish()
                                        }
                                    })
                                    .setMessage(R.string.vip_signup_congratulations)
                                    .setTitle(R.string.success)
                                builder.create().show()

                                logEvent("CR_success_complete_registration")
                            }

                            33 -> MessageBox.show(this@FullSignupActivity, R.string.error, R.string.vip_signup_failed_bad_email)
                            38 -> MessageBox.show(this@FullSignupActivity, R.string.error, R.string.vip_signup_failed_bad_zip)
                            else -> {
                                MessageBox.show(this@FullSignupActivity, R.string.error, R.string.vip_signup_failed)
                                logEvent("CR_fail_complete_registration")
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Sends the postal code and state for a server check; a zero code goes straight on to
     * signUpVIP, and any other code warns the user once.
     */
    private fun checkZip() {
        uiScope.launch {
            val progress = SafeProgressDialog.show(this@FullSignupActivity, getString(R.string.wait), null)

            val zip = (findViewById<View>(R.id.postalCodeEdit) as EditText?)?.getText().toString()
            val state = (stateEdit)?.text.toString()

            fullInteractor.checkZip(zip, state, "checkzip") { res, e ->
                res.let {
                    // A network error only dismisses the dialog and logs; it shows nothing and
                    // does not set userWasWarned, so the next submit checks again.
                    if (e != null) {
                        Log.e(ContentValues.TAG, "Zip code checking failed.")
                        progress?.dismiss()
                    } else {
                        progress?.dismiss()
                        // A null response becomes 99, which is non-zero, so it is treated as a
                        // rejected zip.
                        val code = res?.code ?: BAD_RESPONSE
                        if (code == 0) {
                            signUpVIP()
                        } else {
                            userWasWarned = true
                            MessageBox.show(this@FullSignupActivity, R.string.error, R.string.vip_signup_failed_bad_zip)
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the web view and asks it, through an intent flag, to load its terms page.
     */
    fun termsButtonClick(v: View?) {
        logEvent("CR_click_read_terms")
        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtra(WebViewActivity.INTENT_PARAM_USE_TERMS_URL, true)
        startActivity(intent)
    }

    fun codeClick(v: View?) {
        val intent = Intent(this, ConfirmSignupActivity::class.java)
        val p = this.currentPlayer
        // Passes the account's nopass value under "noPass", or null when the player or account
        // info is missing.
        intent.putExtra("noPass", p?.accountInfo?.nopass as Serializable?)
        startActivity(intent)
    }

    /**
     * Shows or hides the state and postal code fields to match countryValue as set by initPickers;
     * it is called once during picker setup.
     */
    private fun initLocationView() {
        val countryCode = countryValue
        // The preselected country decides whether the state and postal code fields start shown.
        if (countryCode == "US") {
            this.isCountryUSA = true
            stateEdit?.visibility = View.VISIBLE
            findViewById<EditText>(R.id.postalCodeEdit)?.visibility = View.VISIBLE
        } else {
            isCountryUSA = false
            stateEdit?.visibility = View.GONE
            findViewById<EditText>(R.id.postalCodeEdit)?.visibility = View.GONE
        }
    }

    /**
     * Builds three dialogs that share one pattern: a CenteredListView in a dialog, an Adapter
     * whose currentPoition follows the selection, and an OK that copies that entry into a button.
     * The dialogs are then bound to the buttons' clicks.
     */
    internal fun initPickers() {
        val cont = this
        val acc = currentPlayer?.accountInfo
        // Null when the player or its account info or geo data is missing; getIndexCountry then
        // returns 0.
        val countryCode = acc?.geo?.country
        val builder1 = AlertDialog.Builder(cont)
        // KNOWN LINT ISSUE: false positive disregard lint warning
        @SuppressLint("InflateParams")
        val countryView = LayoutInflater.from(cont).inflate(R.layout.centered_list_layout, null)
        countryPicker = countryView.findViewById<View>(R.id.yearPicker) as CenteredListView
        val countries = CountriesManager.countryList()
        countryAdapter = Adapter(cont, countries)
        countryPicker!!.setAdapter(countryAdapter)
        countryPicker!!.setCellHeight(DIPConvertor.dptopx(48))
        var ind = getIndexCountry(countryCode)
        countryPicker!!.setSelectedIndex(ind)
        countryEdit?.text = countryAdapter?.getItem(countryAdapter?.currentPoition ?: 0)
        // This overwrites the text set on the line above. The button then shows the country
        // matched from the account geo code, or entry 0 when there is no match, and that country
        // is what is sent unless the user picks another.
        countryEdit?.text = CountriesManager.countryList()[ind]
        // Example: if the geo code matches entry 7, the button shows entry 7's name and
        // countryValue gets its code, which initLocationView then compares to "US".
        countryValue = CountriesManager.getCode(CountriesManager.countryList()[ind]) ?: ""
        // Keeps the adapter's position equal to the picker's selection, so OK without scrolling
        // confirms the preselected country.
        countryAdapter!!.setCurrentPosition(ind)
        countryPicker!!.setInfinite(false)
        initLocationView()
        builder1.setCancelable(true)
        builder1.setView(countryView)
        builder1.setPositiveButton(R.string.ok) { _, _ ->
            if (countryEdit != null) {
                countryEdit!!.text = countryAdapter?.getItem(countryAdapter?.currentPoition ?: 0)
            }
            // The display name is compared with "USA" while the code is set to the literal "US";
            // any other name is mapped to its code, or "" when none is found.
            if (countryEdit?.text.toString() == "USA") {
                this@FullSignupActivity.isCountryUSA = true
                this@FullSignupActivity.countryValue = "US"
                stateEdit?.visibility = View.VISIBLE
                findViewById<EditText>(R.id.postalCodeEdit)?.visibility = View.VISIBLE
            } else {
                this@FullSignupActivity.isCountryUSA = false
                this@FullSignupActivity.countryValue = CountriesManager.getCode(countryEdit?.text.toString()) ?: ""
                stateEdit?.visibility = View.GONE
                findViewById<EditText>(R.id.postalCodeEdit)?.visibility = View.GONE
            }
        }

        builder1.setNegativeButton(R.string.cancel, null)

        val dialogCountry = builder1.create()

        countryPicker!!.setOnItemSelectedListener(object : CenteredListView.OnItemSelectedListener {
            override fun onItemSelected(view: CenteredListView, index: Int) {
                countryAdapter?.setCurrentPosition(index)
            }
        })

        val builder2 = AlertDialog.Builder(cont)
        // KNOWN LINT ISSUE: false positive disregard lint warning
        @SuppressLint("InflateParams")
        val stateView = LayoutInflater.from(cont).inflate(R.layout.centered_list_layout, null)
        statePicker = stateView.findViewById<View>(R.id.yearPicker) as CenteredListView
        val states = CountriesManager.USAStates()
        stateAdapter = Adapter(cont, states)
        statePicker!!.setAdapter(stateAdapter)
        statePicker!!.setCellHeight(DIPConvertor.dptopx(48))
        // The state picker always starts at the first state, whatever the account's geo data.
        ind = 0
        statePicker!!.setSelectedIndex(ind)
        stateAdapter!!.setCurrentPosition(ind)
        statePicker!!.setInfinite(false)
        builder2.setCancelable(true)
        builder2.setView(stateView)
        builder2.setPositiveButton(R.string.ok) { _, _ ->
            if (stateEdit != null) {
                // Only the button text changes; the sent state is read back from this text in
                // signUpVIP and checkZip.
                stateEdit!!.text = stateAdapter?.getItem(stateAdapter?.currentPoition ?: 0)
            }
        }

        builder2.setNegativeButton(R.string.cancel, null)


        val dialogState = builder2.create()

        statePicker!!.setOnItemSelectedListener(object : CenteredListView.OnItemSelectedListener {
            override fun onItemSelected(view: CenteredListView, index: Int) {
                stateAdapter?.setCurrentPosition(index)
            }
        })


        val builder = AlertDialog.Builder(cont)
        // KNOWN LINT ISSUE: false positive disregard lint warning
        @SuppressLint("InflateParams") val v1 = LayoutInflater.from(cont).inflate(R.layout.centered_list_layout, null)
        val yearPicker = v1.findViewById<View>(R.id.yearPicker) as CenteredListView
        val cal = GregorianCalendar()
        val currentYear = cal.get(GregorianCalendar.YEAR)

        val years = ArrayList<String>()
        val startYear = 1923
        // The list runs from 1923 up to and including the current year, so it holds currentYear -
        // 1923 + 1 entries.
        if (startYear <= currentYear) {
            for (i in startYear..currentYear) {
                years.add(i.toString())
            }
        }

        yearAdapter = Adapter(cont, years)
        yearPicker.setAdapter(yearAdapter)
        yearPicker.setCellHeight(DIPConvertor.dptopx(48))
        // Preselects roughly the middle: a span of 100 years gives index 50 by integer division.
        ind = (currentYear - startYear) / 2
        yearPicker.setSelectedIndex(ind)
        yearAdapter?.setCurrentPosition(ind)
        yearPicker.setInfinite(false)
        builder.setCancelable(true)
        builder.setView(v1)
        builder.setTitle(this.getString(R.string.signup_birth_label))
        builder.setPositiveButton(this.getString(R.string.ok)) { _, _ ->
            if (editYear != null) {
                editYear!!.text = yearAdapter?.getItem(yearAdapter?.currentPoition ?: 0)
            }
        }

        builder.setNegativeButton(R.string.cancel, null)

        val dialogYear = builder.create()

        yearPicker.setOnItemSelectedListener(object : CenteredListView.OnItemSelectedListener {
            override fun onItemSelected(view: CenteredListView, index: Int) {
                yearAdapter?.setCurrentPosition(index)
            }
        })

        // These handlers exist only after initPickers has run, which happens in getPLayerInfo's
        // callback.
        countryEdit?.setOnClickListener { dialogCountry.show() }
        editYear?.setOnClickListener { dialogYear.show() }
        stateEdit?.setOnClickListener { dialogState.show() }
    }

    /**
     * Fetches the account; a zero code replaces the cached player's accountInfo, so initPickers
     * can read its geo country.
     */
    private fun getPLayerInfo() {

        uiScope.launch {
            accountInteractor.getAccount { res, e ->
                res.let {
                    if (e != null) {
                        Log.e(ContentValues.TAG, "getting player info failed.")
                        MessageBox.show(this@FullSignupActivity, R.string.error, R.string.try_again)
                    } else {
                        if (res != null) {
                            // A response with a non-zero code neither updates the account nor
                            // shows a message; the pickers then fall back to index 0.
                            if (res.code == 0) {
                                val acc1 = res
                                currentPlayer?.accountInfo = acc1
                            }
                        } else {
                            MessageBox.show(this@FullSignupActivity, R.string.error, R.string.try_again)
                        }
                    }
                    // Pickers are built once the call returns, after the account info is updated.
                    // They can then preselect the country from the account's geo data. An error or
                    // a null response still reaches this line after the retry message.
                    initPickers()
                }

            }
        }
    }

    override fun isAuthorizationRequires(): Boolean {
        return false
    }


    /**
     * Every list row uses this adapter, and each dialog's OK reads the selected entry from
     * currentPoition.
     */
    inner class Adapter(context: Context, objects: List<String>) :
        ArrayAdapter<String>(context, R.layout.year_list_cell, objects) {
        /**
         * Updated only by the pickers' item selected listeners and by initPickers; it is not
         * checked against the list size.
         */
        var currentPoition: Int = 0

        fun setCurrentPosition(index: Int) {
            currentPoition = index
        }

        /**
         * Inflates string_list_cell regardless of the layout passed to the super constructor, and
         * the cast requires that layout's root to be a StringListCell.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            if (view == null) {
                // KNOWN LINT ISSUE: false positive disregard lint warning
                @SuppressLint("InflateParams") val inflater = layoutInflater
                view = inflater.inflate(R.layout.string_list_cell, null)
            }
            (view as StringListCell).setItem(getItem(position))
            return view
        }
    }

    /**
     * Scans the country list in order and returns the first index whose code equals the given one;
     * it stops early at the first entry without a code.
     */
    private fun getIndexCountry(code: String?): Int {
        // 0 is the fallback for a null code, for no match, and for a scan cut short by an entry
        // without a code, so entry 0 is then preselected.
        var ret = 0
        for (i in CountriesManager.countryList().indices) {
            val str = CountriesManager.countryList()[i]
            val code1 = CountriesManager.getCode(str)
            // A null code1 ends the search, so entries after the first one without a code can
            // never be matched.
            if (code1 == null) {
                break
            }
            if (code1 == code) {
                ret = i
                break
            }
        }
        return ret
    }
}
