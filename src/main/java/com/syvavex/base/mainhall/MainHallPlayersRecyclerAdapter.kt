/*
 * Supplies a list of players to a RecyclerView. It inflates one row layout per holder and hands
 * the texts, colours and chat button to the holder's bind, then sets the avatar image itself.
 * setPlayerList swaps the list without notifying observers, so a refresh has to be requested
 * separately.
 */
package com.syvavex.base.mainhall

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.R
import com.syvavex.base.chat.SendMessageView
import com.syvavex.base.model.Player

class MainHallPlayersRecyclerAdapter(
    private var playerList: List<Player>?,
    private val sendMessageView: SendMessageView,
    private val setReceiverPlayerListener: ((Player?) -> Unit)?,
    private val callback: (Player) -> Unit,
) : RecyclerView.Adapter<MainHallPlayersViewHolder>() {

    fun getPlayerList(): List<Player>? = playerList

    fun setPlayerList(list: List<Player>?) {
        playerList = list
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainHallPlayersViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.main_hall_players_table_item, parent, false)
        return MainHallPlayersViewHolder(view)
    }

    override fun getItemCount(): Int {
        // A null list counts as empty, so no rows are bound.
        return playerList?.size ?: 0
    }

    override fun onBindViewHolder(holder: MainHallPlayersViewHolder, position: Int) {
        val player = playerList!![position]
        if (player != null) {
            // Rows alternate shading: even positions (0, 2, …) pass isDark false and odd positions
            // (1, 3, …) pass true for the darker background.
            if (position % 2 == 0) {
                holder.bind(player, sendMessageView, false, setReceiverPlayerListener, callback)
            } else {
                holder.bind(player, sendMessageView, true, setReceiverPlayerListener, callback)
            }
            setAvatar(player, holder.itemView)
        }
    }

    private fun setAvatar(player: Player?, itemView: View) {
        val playerDescription = itemView.findViewById<View>(R.id.playerDescription)
        val avatar = playerDescription.findViewById<ImageView>(R.id.playerAvatar)
        // Clearing the background first removes anything left from a recycled row before the new
        // image is set.
        avatar.background = null
        val bitmap = player?.getAvatar(Player.AvatarSize.MEDIUM)
        if (bitmap != null) {
            avatar.setImageBitmap(bitmap)
        } else {
            // With no medium-size bitmap, a person-outline placeholder is shown so a reused row
            // does not keep another player's picture.
            avatar.setImageDrawable(avatar.context.resources.getDrawable(R.drawable.ic_baseline_person_outline_24))
        }
    }
}
