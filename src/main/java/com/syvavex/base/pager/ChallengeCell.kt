/*
 * Shows a received challenge as one line of text built from a string resource, the game name and
 * the issuer.
 */
package com.syvavex.base.pager

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.syvavex.base.R

class ChallengeCell : AppCompatTextView {
    var challenge: Challenge? = null
        set(value) {
            // Assigning null throws here, so the property is write-only with non-null values in
            // practice.
            field = value!!
            val format = context.getString(R.string.pager_challenge_recieved)
            val gameName = context.getString(R.string.game_name)
            // The format string receives the game name first and the issuer name second.
            text = String.format(format, gameName, value.issuerName)
        }

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)
}
