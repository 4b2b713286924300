/*
 * Shows a calculator web page for the Tournament passed in the intent. The page URL is filled with
 * the tournament's entry fee and pairing type, and the back button simply finishes the activity.
 * Only signed-in users may open this screen.
 */
package com.syvavex.base.tournament

import android.os.Bundle
import android.webkit.WebView
import android.widget.LinearLayout
import com.syvavex.base.BaseActivity
import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import com.syvavex.base.model.Tournament
import java.util.Locale

class TournamentCalculatorActivity : BaseActivity() {



    override fun isAuthorizationRequires() = true

    companion object {
        const val INTENT_PARAM_TOURNAMENT = "tournament"
        /**
         * The two %d slots are filled in order, entry fee and then the pairing type's server
         * value, and formatted with Locale.US.
         */
        private const val URL = "https://calc-site.example/cgi-bin/calc.plx?fee=%d&ps=%d"

    }

    private lateinit var tournament: Tournament


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tournament_calc_activity)

        // The extra must hold a Tournament, or the cast throws before any view is set up.
        tournament = intent.getSerializableExtra(INTENT_PARAM_TOURNAMENT) as Tournament

        setWebView()
        setOnClickListener()
    }


    private fun setOnClickListener() {
        findViewById<LinearLayout>(R.id.buttonBack).setOnClickListener { finish() }
    }

    private fun setWebView() {
        findViewById<WebView>(R.id.webview)?.loadUrl(
                String.format(
                        Locale.US,
                        BaseApplication.url(URL),
                        tournament.entryFee,
                        tournament.pairingType!!.serverVal
                )
        )
        findViewById<WebView>(R.id.webview)?.settings?.javaScriptEnabled = true

    }
}
