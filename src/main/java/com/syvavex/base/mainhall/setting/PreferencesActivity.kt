/*
 * Builds the settings list from an XML resource and handles the fingerprint-login switch. onCreate
 * sets up Firebase Remote Config, parses R.xml.preferences into itemList, and then gives the list
 * to a SettingRecyclerAdapter along with whether the fingerprint option should show. Switching on
 * opens the biometric dialog, and switching off stores false at once. The public methods
 * onAuthenticationSuccessful and onAuthenticationError store the dialog's outcome in
 * SettingPreferences.
 */
package com.syvavex.base.mainhall.setting

import android.annotation.SuppressLint
import android.content.res.XmlResourceParser
import android.media.AudioManager
import android.os.Bundle
import android.widget.Switch

import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.data.preferences.LoginPreference
import com.syvavex.base.data.preferences.SettingPreferences
import com.syvavex.base.domain.helpers.BiometricHelper
import com.syvavex.base.httpserver.HTTPClient
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import org.xmlpull.v1.XmlPullParser

class PreferencesActivity : BaseActivity() {

    private var mFirebaseRemoteConfig: FirebaseRemoteConfig? = null
    /**
     * Holds the switch that last reported a change, so that onAuthenticationError can uncheck it.
     */
    private var switch: Switch? = null

    private val biometricHelper = BiometricHelper(this)
    private val itemList = arrayListOf<SettingItemModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preferences)
        // While this screen is in front, hardware volume keys adjust the music stream.
        volumeControlStream = AudioManager.STREAM_MUSIC

        // The order matters: itemList must be filled before setRecyclerView uses it, and
        // setRecyclerView also reads the remote config set up here.
        setFirebaseRemoteConfig()
        parseXML()
        setRecyclerView()
    }

    override fun isAuthorizationRequires(): Boolean {
        return false
    }

    private fun setRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        // Drops the first entry parsed from the resource. The resource must yield at least one
        // entry, or removeAt throws.
        itemList.removeAt(0)

        findViewById<RecyclerView>(R.id.recyclerView).adapter = SettingRecyclerAdapter(itemList, isNeedShowFingerPrintCheckBox()) { checkBox ->
            switch = checkBox
            switch?.let {
                launchBiometric(it.isChecked)
            }
        }
    }

    @SuppressLint("ResourceType")
    private fun parseXML() {
        val parser: XmlResourceParser = resources.getXml(R.xml.preferences)

        while (parser.eventType != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG) {
                if (parser.attributeCount > 0) {
                    // Every start tag with a non-empty first attribute must carry at least three
                    // attributes: the first two go in as they are, and the third becomes the
                    // boolean.
                    if (parser.getAttributeValue(0) != "") {
                        val model = SettingItemModel(
                                parser.getAttributeValue(0),
                                parser.getAttributeValue(1),
                                parser.getAttributeValue(2).toBoolean()
                        )
                        itemList.add(model)
                    } else {
                        // A start tag whose first attribute is empty still adds an item, with
                        // every field null.
                        val model = SettingItemModel(null, null, null)
                        itemList.add(model)
                    }
                }
            }
            parser.next()
        }
    }

    private fun launchBiometric(isChecked: Boolean) {
        if (isChecked) {
            biometricHelper.showDialog(false)
        } else {
            SettingPreferences.getInstance().setUseFingerprint(false)
        }
    }

    private fun isNeedShowFingerPrintCheckBox(): Boolean {
        // This reads whatever value is active at that moment. The fetch started in onCreate
        // finishes asynchronously, so its activated value only counts on a later call. A null
        // config gives false.
        val checkRemoteConfig = mFirebaseRemoteConfig?.getBoolean("fingerprint_functionality") ?: false
        val fingerprintManager = FingerprintManagerCompat.from(this)
        return fingerprintManager.isHardwareDetected
                && checkRemoteConfig
                && !HTTPClient.getInstance().isGuestPlayer
                && !LoginPreference.getInstance().getIsLoginWithSocial()
    }

    private fun setFirebaseRemoteConfig() {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        mFirebaseRemoteConfig?.setDefaultsAsync(R.xml.remote_config_defaults)
        // A minimum fetch interval of 0 asks the backend for fresh values on every call instead of
        // reusing cached ones.
        mFirebaseRemoteConfig?.fetch(0)?.addOnCompleteListener(this, OnCompleteListener { task ->
            if (task.isSuccessful) {
                mFirebaseRemoteConfig?.activate()
            }
        })
    }

    fun onAuthenticationSuccessful() {
        SettingPreferences.getInstance().setUseFingerprint(true)
    }

    fun onAuthenticationError() {
        switch?.isChecked = false
        SettingPreferences.getInstance().setUseFingerprint(false)
    }
}
