/*
 * Shows one tournament participant's name, rating and avatar in a row inflated from XML.
 * onFinishInflate looks up the child views and the participant setter fills them, so a value set
 * before inflation finishes updates no views.
 */
package com.syvavex.base.tournament

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.syvavex.base.R
import com.syvavex.base.model.Tournament

class ParticipantCell(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private var avatarView: ImageView? = null
    private var nameView: TextView? = null
    private var ratingView: TextView? = null

    var participant: Tournament.Participant? = null
        set(value) {
            // Assigning null throws here via !!, before the field or any view changes.
            field = value!!
            nameView?.text = value.name
            ratingView?.text = value.rating.toString()
            // The user id is turned into text and loaded at the loader's large size.
            AvatarsLoader.instance.downloadImageToTheView(value.userId.toString(), avatarView)
        }

    override fun onFinishInflate() {
        super.onFinishInflate()
        avatarView = findViewById<View>(R.id.player_avatar) as ImageView
        nameView = findViewById<View>(R.id.player_name) as TextView
        ratingView = findViewById<View>(R.id.player_rate) as TextView
    }
}
