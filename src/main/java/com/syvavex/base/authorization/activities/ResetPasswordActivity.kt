/*
 * Lets a user request a password recovery with a user name plus either an email address or a phone
 * number, on a screen that needs no authorization. A radio group switches which input is visible.
 * The send button checks the fields and passes them to launchRecovery, which fetches a JSON reply
 * off the main thread and then shows an error or a confirmation that closes the screen. A country
 * picker dialog, built in onCreate, fills the phone field with a dialling code and sets a flag
 * image whose resource id is kept in countryCodeImage across recreation. Coroutine work runs in a
 * main-dispatcher scope that is cancelled in onDestroy.
 */
package com.syvavex.base.authorization.activities

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import com.syvavex.base.BaseActivity
import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import com.syvavex.base.utils.CountriesCodeManager
import com.syvavex.base.utils.CountriesFlagManager
import com.syvavex.base.utils.StringListCell
import com.zenberel.utils.CenteredListView
import com.zenberel.utils.DIPConvertor
import com.zenberel.utils.InputStreamUtils
import com.zenberel.utils.MessageBox
import com.zenberel.utils.SafeProgressDialog
import com.google.firebase.perf.network.FirebasePerfUrlConnection

import java.net.URL
import java.net.URLConnection
import java.net.URLEncoder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class ResetPasswordActivity : BaseActivity() {

    /**
     * Backs the picker list; its position field tracks the highlighted row, which
     * setFlagAndNumberCountry reads when OK is pressed.
     */
    var countryAdapter: Adapter? = null

    /**
     * Drawable id of the shown flag; 0 means none chosen yet, and restore skips 0.
     */
    private var countryCodeImage: Int = 0
    var countryPicker: CenteredListView? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.reset_password_activity)
        setResetRadioButtonGroup()
        val titleView = findViewById<TextView>(R.id.headerTitle)
        titleView.text = getString(R.string.recover_password_title)
        setOnClickListener()
        // initPicker must run here so the select-code button has its dialog to open.
        initPicker()

    }

    private fun setOnClickListener() {
        findViewById<LinearLayout>(R.id.buttonBack).setOnClickListener {
            finish()
        }
        // Nothing is sent unless the trimmed user name and the field for the checked option are
        // both non-empty; otherwise an error box is shown and the click ends.
        findViewById<Button>(R.id.sendRequest).setOnClickListener {
            val username = findViewById<EditText?>(R.id.usernameEditText)?.text.toString().trim()
            var email: String? = null
            var phone: String? = null
            val radioGroup = findViewById<RadioGroup?>(R.id.radioGroup)
            // Email is used only when the group exists and the email button is checked; any other
            // state takes the phone branch.
            if (radioGroup != null && radioGroup.checkedRadioButtonId == R.id.emailRadioButton) {
                email = findViewById<EditText?>(R.id.emailEdit)?.text.toString().trim()
                if (TextUtils.isEmpty(username) || TextUtils.isEmpty(email)) {
                    MessageBox.show(
                        this@ResetPasswordActivity,
                        R.string.error,
                        R.string.recover_password_fill_all_fields_email
                    )
                    return@setOnClickListener
                }
            } else {
                val phoneText = findViewById<EditText?>(R.id.phoneEdit)?.text.toString().trim()
                if (TextUtils.isEmpty(username) || TextUtils.isEmpty(phoneText)) {
                    MessageBox.show(
                        this@ResetPasswordActivity,
                        R.string.error,
                        R.string.recover_password_fill_all_fields_phone
                    )
                    return@setOnClickListener
                }
                // Only plus signs are removed, so "+44 123" is sent as "44 123".
                phone = phoneText.replace("+", "")
            }
            // Exactly one of email or phone is non-null here, and launchRecovery picks its
            // endpoint by that.
            launchRecovery(username, email, phone)
        }
    }

    private fun setResetRadioButtonGroup() {
        val radioGroup = findViewById<RadioGroup?>(R.id.radioGroup)
        // The checked option gets white text and its input shown; the other gets black text and is
        // hidden.
        radioGroup?.setOnCheckedChangeListener { _, i ->
            if (i == R.id.emailRadioButton) {
                findViewById<RadioButton>(R.id.emailRadioButton).setTextColor(resources.getColor(R.color.text_white))
                findViewById<RadioButton>(R.id.phoneRadioButton).setTextColor(resources.getColor(R.color.text_black))
                findViewById<LinearLayout?>(R.id.phoneEditBlock)?.visibility = View.GONE
                findViewById<EditText?>(R.id.emailEdit)?.visibility = View.VISIBLE
            } else {
                findViewById<RadioButton>(R.id.emailRadioButton).setTextColor(resources.getColor(R.color.text_black))
                findViewById<RadioButton>(R.id.phoneRadioButton).setTextColor(resources.getColor(R.color.text_white))
                findViewById<EditText?>(R.id.emailEdit)?.visibility = View.GONE
                findViewById<LinearLayout?>(R.id.phoneEditBlock)?.visibility = View.VISIBLE
            }
        }
        // The listener does not fire on registration, so the initial colour of the email button is
        // set directly.
        findViewById<RadioButton>(R.id.emailRadioButton).setTextColor(resources.getColor(R.color.text_white))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("countryCodeImage", countryCodeImage)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        // A stored 0 means no flag was ever picked, so the default image is left alone.
        val countryCodeImage = savedInstanceState.getInt("countryCodeImage")
        if (countryCodeImage != 0) {
            this.countryCodeImage = countryCodeImage
            findViewById<LinearLayout>(R.id.phoneEditBlock).findViewById<ImageButton?>(R.id.selectCodeButton)?.setImageResource(countryCodeImage)
        }
    }

    /**
     * Builds the country dialog once; both the list and the adapter start at index 0. The dialog
     * cannot be dismissed by back or outside taps, only by its buttons.
     */
    private fun initPicker() {
        val builder = AlertDialog.Builder(this)
        val dialogLayout = LayoutInflater.from(this).inflate(R.layout.centered_list_layout, null)
        countryPicker = dialogLayout.findViewById<View>(R.id.yearPicker) as CenteredListView
        countryAdapter = Adapter(this, CountriesCodeManager.countryList())
        countryPicker?.setAdapter(countryAdapter)
        countryPicker?.setCellHeight(DIPConvertor.dptopx(48))
        countryPicker?.setSelectedIndex(0)
        countryAdapter?.setCurrentPosition(0)
        countryPicker?.setInfinite(false)
        builder.setCancelable(false)
        builder.setView(dialogLayout)
        // OK applies the highlighted country; Cancel leaves the phone text and flag unchanged.
        val dialog = builder
            .setPositiveButton(R.string.ok) { _, _ ->
                setFlagAndNumberCountry()
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
        // Each selection change updates the adapter position, so OK reads the last highlighted
        // row.
        countryPicker?.setOnItemSelectedListener { view, position -> countryAdapter?.setCurrentPosition(position) }

        findViewById<LinearLayout>(R.id.phoneEditBlock).findViewById<ImageButton?>(R.id.selectCodeButton)?.setOnClickListener {
            dialog.show()
        }
    }

    /**
     * Takes the label at the adapter position, writes "+" plus its code into the phone field,
     * replacing any text, and then resolves a flag image.
     */
    private fun setFlagAndNumberCountry() {
        val position = countryAdapter?.getItem(countryAdapter?.position ?: 0)
        val code = "+${CountriesCodeManager.getCode(position)}"
        findViewById<EditText?>(R.id.phoneEdit)?.setText(code)
        // Only the label "USA (+1)" uses the lookup key "+1U"; every other entry uses the same
        // "+code" written to the field.
        val searchCode = if (position == "USA (+1)") "+1U" else code
        val flagResName = CountriesFlagManager().getFlagCode(searchCode)
        if (flagResName != null) {
            // getIdentifier returns 0 when no drawable has that name. Both that case and a null
            // flag name fall back to empty_flag, so countryCodeImage is non-zero after any OK.
            val resId = resources.getIdentifier(flagResName, "drawable", packageName)
            if (resId != 0) {
                countryCodeImage = resId
                findViewById<LinearLayout>(R.id.phoneEditBlock).findViewById<ImageButton?>(R.id.selectCodeButton)?.setImageResource(resId)
            } else {
                countryCodeImage = R.drawable.empty_flag
                findViewById<LinearLayout>(R.id.phoneEditBlock).findViewById<ImageButton?>(R.id.selectCodeButton)?.setImageResource(countryCodeImage)
            }
        } else {
            countryCodeImage = R.drawable.empty_flag
            findViewById<LinearLayout>(R.id.phoneEditBlock).findViewById<ImageButton?>(R.id.selectCodeButton)?.setImageResource(R.drawable.empty_flag)
        }
    }

    /**
     * A non-null email selects the email endpoint and its mismatch message; otherwise phone is the
     * payload.
     */
    private fun launchRecovery(username: String, email: String? = null, phone: String? = null) {
        val progressDialog = SafeProgressDialog.show(this@ResetPasswordActivity, getString(R.string.loading),
            getString(R.string.wait)
        )
        val restoreUrl: String
        val wrongEmailMsgId: Int
        val payload: String?
        if (email != null) {
            restoreUrl = BaseApplication.url("https://portal.example/cgi-bin/lostpwd.plx?usr=%s&email=%s&json=1")
            wrongEmailMsgId = R.string.recover_wrong_user_or_email
            payload = email
        } else {
            restoreUrl = BaseApplication.url("https://portal.example/cgi-bin/lostpwd.plx?usr=%s&phone=%s&json=1")
            wrongEmailMsgId = R.string.recover_wrong_user_or_phone
            payload = phone
        }
        scope.launch {
            val status = withContext(Dispatchers.Default) {
                val code: Int = try {
                    // The user name and the payload are URL-encoded and fill the two %s slots in
                    // that order.
                    val url = URL(String.format(restoreUrl, URLEncoder.encode(username), URLEncoder.encode(payload)))
                    val conn = FirebasePerfUrlConnection.instrument(url.openConnection()) as URLConnection
                    conn.connectTimeout = TWENTY_SECOND
                    conn.readTimeout = FORTY_SECOND
                    // Reads the whole body and returns its integer "code". Any exception, such as
                    // a timeout, a network failure, bad JSON or a missing key, yields -1.
                    JSONObject(InputStreamUtils.toString(conn.inputStream)).getInt("code")
                } catch (e: Exception) {
                    e.printStackTrace()
                    -1
                }
                code
            }
            // Runs on the main thread after withContext returns; the dialog is dismissed only if
            // it is still shown.
            if (progressDialog.isShowing) progressDialog.dismiss()
            // 0 means success; 101 gets the endpoint-specific message; every other value,
            // including -1, gets the generic failure message.
            if (status != 0) {
                // 101: user name and email/phone don't match
                if (status == 101) {
                    MessageBox.show(this@ResetPasswordActivity, R.string.error, wrongEmailMsgId)
                } else {
                    MessageBox.show(this@ResetPasswordActivity, R.string.error, R.string.recover_password_not_restored)
                }
            } else {
                val builder = AlertDialog.Builder(this@ResetPasswordActivity)
                // The title appends the user name, and the message appends the email or the
                // stripped phone number; OK closes the activity.
                builder.setTitle(String.format("%s %s", getString(R.string.recover_password_restored_title), username))
                builder.setMessage(String.format("%s %s", getString(R.string.recover_password_restored_message), payload))
                builder.setPositiveButton(R.string.ok) { _, _ -> finish() }
                builder.show()
            }
        }
    }

    /**
     * Its position field is separate from the position parameter of getView. Rows are inflated
     * from string_list_cell, and a recycled view is reused as a StringListCell.
     */
    inner class Adapter(context: Context, items: List<String>) :
        ArrayAdapter<String>(context, R.layout.year_list_cell, items) {

        var position: Int = 0

        fun setCurrentPosition(position: Int) {
            this.position = position
        }

        override fun getView(position: Int, v: View?, parent: ViewGroup): View {
            val cell = v as StringListCell? ?: layoutInflater.inflate(R.layout.string_list_cell, null) as StringListCell
            cell.setItem(getItem(position))
            return cell
        }
    }

    override fun isAuthorizationRequires() = false

    /**
     * Cancelling the scope drops any pending result, so no dialog is shown after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    /**
     * Main dispatcher, so the code after withContext can touch views.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    companion object {
        // Connect timeout in milliseconds; the read timeout below is 40 seconds.
        private const val TWENTY_SECOND = 20000
        private const val FORTY_SECOND = 40000
    }
}
