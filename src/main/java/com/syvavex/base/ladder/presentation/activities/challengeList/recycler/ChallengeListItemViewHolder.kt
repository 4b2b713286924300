/*
 * Fills one challenge row with both player names, the state and the expiry text. It starts loading
 * the issuer's avatar and opens that challenge's chat when the row is tapped. The avatar stays
 * hidden from the moment of binding until the loader's completion callback makes it visible.
 */
package com.syvavex.base.ladder.presentation.activities.challengeList.recycler

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvavex.base.R
import com.syvavex.base.data.model.challenge.ChallengeListItem
import com.syvavex.base.ladder.presentation.activities.challengeChat.LadderChallengeChatActivity
import com.syvavex.base.tournament.AvatarsLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ChallengeListItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun setData(challengeListItem: ChallengeListItem) {
        // Hidden while a recycled holder is rebound; the loader's callback shows it again.
        itemView.findViewById<ImageView>(R.id.avatar).visibility = View.INVISIBLE
        itemView.findViewById<TextView>(R.id.player_info).text =
            challengeListItem.recipientName + " vs. " + challengeListItem.issuerName
        itemView.findViewById<TextView>(R.id.status).text = challengeListItem.state
        itemView.findViewById<TextView>(R.id.expire_time).text = challengeListItem.expirationTime
        setImage(challengeListItem.issuer)
        // The listener is replaced on each bind, so a recycled row opens the chat of the item it
        // currently shows.
        itemView.setOnClickListener {
            val context: Context = itemView.context
            LadderChallengeChatActivity.newInstance(context, challengeListItem.challengeID.toLong())
        }
    }

    private fun setImage(oppId: String) {
        // Each bind launches on a new Main-dispatcher scope that is not tied to the holder, so a
        // load started for an earlier bind is not cancelled here.
        CoroutineScope(Dispatchers.Main).launch {
            // Clears the previous bitmap before the new download starts, so the old picture is not
            // left in the view.
            itemView.findViewById<ImageView>(R.id.avatar)?.setImageBitmap(null)
            AvatarsLoader.getInstance().downloadImageToTheView(
                oppId,
                itemView.findViewById(R.id.avatar)
            ) { itemView.findViewById<ImageView>(R.id.avatar).visibility = View.VISIBLE }
        }
    }
}
