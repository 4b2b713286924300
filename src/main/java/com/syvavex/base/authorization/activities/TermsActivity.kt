/*
 * Shows the terms screen before a table join. Accept is handled by a TermsClickListener that holds
 * this activity, the terms button opens the terms page in a web view, and cancel closes the
 * screen. The two callbacks below end the screen once the listener's request is done.
 */
package com.syvavex.base.authorization.activities

import android.os.Bundle
import android.view.View
import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.misc.DataProvider
import com.syvavex.base.support.WebViewActivity

/**
 * Asks for the terms to be accepted before a ticket table is joined (extras table_id, is_invite).
 */
class TermsActivity : BaseActivity() {
    /**
     * Null while the connection has no TCP client.
     */
    val dataProvider: DataProvider? get() = connectManager.tcpClient?.dataProvider

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.terms_activity)
        findViewById<View>(R.id.acceptButton).setOnClickListener(TermsClickListener(this))
        findViewById<View>(R.id.termsButton).setOnClickListener { navigator.startWebViewActivity(WebViewActivity.INTENT_PARAM_USE_TERMS_URL) }
        findViewById<View>(R.id.cancelButton).setOnClickListener { finish() }
    }

    /**
     * Marks the screen as needing an authorized user.
     */
    override fun isAuthorizationRequires() = true
}

/** Closes the terms screen once the invite has been accepted. */
class AcceptInviteCallback(private val listener: TermsClickListener) : () -> Unit {
    /**
     * Reaches the screen through the listener, so it finishes whichever activity that listener was
     * built with.
     */
    override fun invoke() = listener.activity.finish()
}

/** Closes the terms screen once the join has been sent. */
class JoinTableCallback(private val listener: TermsClickListener) : () -> Unit {
    override fun invoke() = listener.activity.finish()
}
