/*
 * Binds one chat message to its row. The text, time and sender name are set at once, while the
 * sender's avatar is fetched by ID and revealed only when the loader calls back. Tapping the
 * sender area opens that player's info screen.
 */
package com.syvavex.base.ladder.presentation.activities.challengeChat.recycler

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.R
import com.syvavex.base.data.model.challenge.TalksItem
import com.syvavex.base.ladder.presentation.activities.playerInfo.LadderPlayerInfoActivity
import com.syvavex.base.tournament.AvatarsLoader

/**
 * Each extension looks its view up by ID on every access, with no caching.
 */
private val View.avatar get() = findViewById<ImageView>(R.id.avatar)
private val View.text get() = findViewById<TextView>(R.id.text)
private val View.time get() = findViewById<TextView>(R.id.time)
private val View.player_info get() = findViewById<TextView>(R.id.player_info)
private val View.playerInfoContainer get() = findViewById<View>(R.id.playerInfoContainer)

class ChatItemVIewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun setData(talksItem: TalksItem) {
        // Hides the avatar first, so a recycled row does not show the previous sender's picture
        // before the loader's callback reveals the new one.
        itemView.avatar.visibility = View.INVISIBLE
        itemView.text.text = talksItem.messageText
        itemView.time.text = talksItem.messageTime
        itemView.player_info.text = talksItem.fromName

        AvatarsLoader.getInstance().downloadImageToTheView(talksItem.fromID, itemView.avatar, {
            itemView.avatar.visibility = View.VISIBLE
        })

        itemView.playerInfoContainer.setOnClickListener {
            LadderPlayerInfoActivity.newInstance(itemView.context, talksItem.fromID.toLong())
        }
    }

}
