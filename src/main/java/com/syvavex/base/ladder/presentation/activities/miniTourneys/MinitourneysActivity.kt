/*
 * Opens a page URL in a full-screen WebView; newInstance passes the URL to the activity as an
 * intent extra.
 */
package com.syvavex.base.ladder.presentation.activities.miniTourneys

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.syvavex.base.BaseActivity

/** A mini tourney's page (show_mt.plx) in a WebView. */
class MinitourneysActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        // Without a WebViewClient of its own, links would open in an outside browser instead of in
        // this view.
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        // A missing extra loads an empty URL.
        webView.loadUrl(intent.getStringExtra(URL_ARG).orEmpty())
    }

    override fun isAuthorizationRequires() = true

    companion object {
        private const val URL_ARG = "url"

        fun newInstance(context: Context, url: String) {
            context.startActivity(Intent(context, MinitourneysActivity::class.java).putExtra(URL_ARG, url))
        }
    }
}
