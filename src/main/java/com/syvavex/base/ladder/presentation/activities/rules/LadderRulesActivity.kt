/*
 * Shows the ladder rules page. onCreate inflates the layout, points the WebView at the rules URL
 * built by BaseApplication.url, and wires the back button to onBackPressed. newInstance starts the
 * activity from any Context.
 */
package com.syvavex.base.ladder.presentation.activities.rules

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.syvavex.base.BaseActivity
import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import com.zenberel.utils.ButtonPlus

class LadderRulesActivity : BaseActivity() {

    companion object {

        /**
         * Starts the activity right away rather than returning an instance.
         */
        fun newInstance(context: Context) {
            val intent = Intent(context, LadderRulesActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ladder_rules)
        // An empty WebViewClient keeps link navigation inside this WebView instead of handing it
        // to an external browser.
        findViewById<WebView>(R.id.rules_content_web_view).webViewClient = object : WebViewClient() {}
        findViewById<WebView>(R.id.rules_content_web_view).loadUrl(BaseApplication.url("https://rules-host.example/ladder_rules_p.shtml"))

        findViewById<ButtonPlus>(R.id.backButton).setOnClickListener {
            onBackPressed()
        }
    }

    override fun isAuthorizationRequires(): Boolean {
        return true
    }
}
