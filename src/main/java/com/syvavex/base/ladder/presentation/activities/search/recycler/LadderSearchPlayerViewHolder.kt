/*
 * Fills one search-result row by showing the player's usr name, loading the avatar by userID
 * through AvatarsLoader and opening that player's info screen on a tap.
 */
package com.syvavex.base.ladder.presentation.activities.search.recycler

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvavex.base.R
import com.syvavex.base.data.model.search.SearchPlayer
import com.syvavex.base.ladder.presentation.activities.playerInfo.LadderPlayerInfoActivity
import com.syvavex.base.tournament.AvatarsLoader

class LadderSearchPlayerViewHolder(view: View): RecyclerView.ViewHolder(view) {

    fun setData(player: SearchPlayer) {
        // The avatar stays hidden until the loader runs the lambda below, so a reused row does not
        // show the previous player's picture in the meantime.
        itemView.findViewById<ImageView>(R.id.userAvatar).visibility = View.INVISIBLE
        itemView.findViewById<TextView>(R.id.userNick).text = player.usr
        AvatarsLoader.getInstance().downloadImageToTheView(player.userID,
                itemView.findViewById(R.id.userAvatar)) {
            itemView.findViewById<ImageView>(R.id.userAvatar).visibility = View.VISIBLE
        }

        // The listener captures this player, and binding the row again replaces it; userID is
        // converted with toLong for the info screen.
        itemView.setOnClickListener {
            LadderPlayerInfoActivity.newInstance(itemView.context, player.userID.toLong())
        }
    }
}
