/*
 * Shares a referral link from a single button. A tap logs an analytics event and builds a Firebase
 * Dynamic Link whose target URL ends with the current player. The Android and iOS store parameters
 * come from a bundled JSON resource, chosen by matching this app's package name. The link goes out
 * as plain text through the system share sheet, and on newer API levels the chooser also reports
 * the picked target to ShareReceiver.
 */
package com.syvavex.base.mainhall

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Button

import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.ShareReceiver
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.gson.Gson

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.StringWriter

class ReferralActivity : BaseActivity() {

    companion object {
        private const val LINK = "https://www.boardhall.example/?pal="
        private const val DOMAIN_PREFIXES = "https://links.example"
    }

    override fun isAuthorizationRequires(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_referral)
        setOnClickListener()
    }

    private fun setOnClickListener() {
        findViewById<Button>(R.id.shareButton).setOnClickListener {
            FirebaseAnalytics.getInstance(this).logEvent("share_start", Bundle().apply {
                putString("share_open", "Click share button")
            })
            startShareReceiver()
        }
    }

    private fun startShareReceiver() {
        val deepLink = createDeepUri()

        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, deepLink.toString())
            putExtra(Intent.EXTRA_SUBJECT, "My referral's link")
            type = "text/plain"
        }

        // The createChooser overload that takes an IntentSender exists from API 22, so older
        // devices get the plain send intent without target reporting.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            val receiver = Intent(this, ShareReceiver::class.java)

            // With request code 0 and FLAG_UPDATE_CURRENT, every share reuses the same pending
            // broadcast instead of creating a new one.
            val pendingIntent = PendingIntent.getBroadcast(
                    this,
                    0,
                    receiver,
                    PendingIntent.FLAG_UPDATE_CURRENT
            )

            startActivity(Intent.createChooser(intent,"Application", pendingIntent!!.intentSender))
        } else {
            startActivity(intent)
        }
    }

    private fun createDeepUri(): Uri {
        val playerId = connectManager.tcpClient?.dataProvider?.currentPlayer

        // find keeps the first entry whose android field equals the package name. With no match,
        // appModel is null and checkNotNull below throws IllegalStateException, so the resource
        // must list this app.
        val appModel = parseJson().find { it.android == application.packageName }

        // buildDynamicLink builds the long link form locally, with no network call. After
        // checkNotNull, appModel is smart-cast to non-null, so the iOS builder can use it
        // directly.
        val dynamicLink = FirebaseDynamicLinks.getInstance().createDynamicLink()
            .setLink(Uri.parse("$LINK$playerId"))
            .setDomainUriPrefix(DOMAIN_PREFIXES)
            .setAndroidParameters(
                DynamicLink.AndroidParameters.Builder(checkNotNull(appModel).android).build()
            )
            .setIosParameters(
                DynamicLink.IosParameters.Builder(appModel.ios)
                    .setAppStoreId(appModel.appStoreId)
                    .build()
            )
            .buildDynamicLink()

        return dynamicLink.uri
    }

    private fun parseJson(): Array<PackageModel> {
        val jsonFileString = readJson()
        val gson = Gson()
        return gson.fromJson(jsonFileString, Array<PackageModel>::class.java)
    }

    /**
     * Copies the raw resource into a string in 1024-char chunks until read returns -1. The finally
     * block closes the stream even when reading fails.
     */
    private fun readJson() : String {
        val inputStream = resources.openRawResource(R.raw.app_store_id)
        val writer = StringWriter()
        val buffer = CharArray(1024)
        try {
            val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
            var n: Int
            while (reader.read(buffer).also { n = it } != -1) {
                writer.write(buffer, 0, n)
            }
        } finally {
            inputStream.close()
        }
        return writer.toString()
    }


    /**
     * Gson fills these fields by name from a JSON array of objects keyed android, ios and
     * appStoreId.
     */
    class PackageModel(
        val android: String,
        val ios: String,
        val appStoreId: String
    )

}
