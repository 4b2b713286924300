/*
 * Builds the help screen with a back button, a version label, a header and a list of menu entries.
 * createListMenuHelp assembles the entry labels from string resources. The adapter reports the
 * clicked label back, and the click handler matches it against the same resources to choose a
 * destination. Most entries open a page through ActivityNavigator.startWebViewActivity, while
 * others open the contact or referral screen. Because dispatch goes by label text, any entry added
 * to the list needs a matching branch in the when block, or clicking it does nothing.
 */
package com.syvavex.base.support

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.BaseActivity
import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import com.syvavex.base.ui.navigators.ActivityNavigator

class HelpActivity : BaseActivity() {


    override fun isAuthorizationRequires(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        // The safe call leaves the label untouched when the layout has no tvVersionName view;
        // otherwise the version is shown prefixed with "v.".
        findViewById<TextView>(R.id.tvVersionName)?.let {
            it.text = "v." + BaseApplication.instance.versionName
        }
        findViewById<TextView>(R.id.headerTitle).text = getString(R.string.help)
        // Runs after setContentView, since setRecyclerView and setOnClickListener look up views in
        // that layout.
        setRecyclerView()

        setOnClickListener()
    }

    private fun setOnClickListener() {
        findViewById<LinearLayout>(R.id.buttonBack).setOnClickListener {
            finish()
        }
    }

    private fun setRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)

        findViewById<RecyclerView>(R.id.recyclerView).adapter =
            HelpRecyclerAdapter(createListMenuHelp()) {
                // Each branch compares the clicked label with a freshly resolved string; a label
                // with no branch falls through with no action.
                when (it) {
                    // The asset paths contain a {lang} token, which is passed unchanged to
                    // startWebViewActivity.
                    getString(R.string.how_to_start_playing) -> {
                        ActivityNavigator(this)
                            .startWebViewActivity("file:///android_asset/help/{lang}/how_to_play.html")
                    }
                    getString(R.string.rules) -> {
                        ActivityNavigator(this)
                            .startWebViewActivity("file:///android_asset/help/{lang}/rules.html")
                    }
                    getString(R.string.strategy_tips) -> {
                        ActivityNavigator(this)
                            .startWebViewActivity("file:///android_asset/help/{lang}/strategies.html")
                    }
                    getString(R.string.contact_us) -> {
                        ActivityNavigator(this)
                                .startContactUsActivity()
                    }
                    getString(R.string.referral) -> {
                        ActivityNavigator(this)
                                .startReferralActivity()
                    }
                    getString(R.string.privacy_and_security) -> {
                        ActivityNavigator(this)
                            .startWebViewActivity(WebViewActivity.INTENT_PARAM_USE_PRIVACY_POLICY)
                    }
                    getString(R.string.privacy_policy) -> {
                        ActivityNavigator(this)
                            .startWebViewActivity(WebViewActivity.INTENT_PARAM_USE_PRIVACY_POLICY_2)
                    }

                }
            }
    }


    private fun createListMenuHelp(): List<String> {
        val list = ArrayList<String>()
        list.add(getString(R.string.how_to_start_playing))
        list.add(getString(R.string.rules))
        // Strategy tips are listed only when a matching asset exists, so the strategy branch above
        // is reachable only then.
        if (exists("strategies")){
            list.add(getString(R.string.strategy_tips))
        }
        list.add(getString(R.string.contact_us))
        // Referral is listed only while the whole chain down to currentPlayer is non-null; a null
        // at any link omits the entry.
        connectManager.tcpClient?.dataProvider?.currentPlayer?.let {
            list.add(getString(R.string.referral))
        }
        list.add(getString(R.string.privacy_and_security))
        list.add(getString(R.string.privacy_policy))
        return list
    }
    

    // True if an asset in the English help folder has a name containing fileName
    private fun exists(fileName: String): Boolean =
        assets.list("help/en")!!.any {it.contains(fileName) }
        
}
