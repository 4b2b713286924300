/*
 * Fills one player row: background shade, chat toggle button, rating, status, name and name
 * colour, plus click handlers. The chat icon shows whether this player equals the
 * SendMessageView's selected player. Clicking the button passes either null or this player to the
 * receiver listener, which toggles the chat target. Tapping the description area hands the player
 * to the callback.
 */
package com.syvavex.base.mainhall

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.R
import com.syvavex.base.chat.SendMessageView
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.model.Player

class MainHallPlayersViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(player: Player, messager: SendMessageView, isDark: Boolean, setReceiverPlayerListener: ((Player?) -> Unit)?, callback: (Player) -> Unit) {

        if (isDark) {
            itemView.setBackgroundColor(itemView.context.resources.getColor(R.color.main_hall_item_bg))
        } else {
            itemView.setBackgroundColor(itemView.context.resources.getColor(R.color.white))
        }

        // Set on every bind because holders are reused; without this a recycled row could show the
        // previous player's icon state.
        if (messager.selectedPlayer == player) {
            setChatButtonIcon(true)
        } else {
            setChatButtonIcon(false)
        }

        // Guests get no chat button: GONE hides it without reserving space, and no click listener
        // is attached.
        if (!HTTPClient.instance.isGuestPlayer) {
            itemView.findViewById<ImageView>(R.id.chatSwitcherButton).visibility = View.VISIBLE
            itemView.findViewById<ImageView>(R.id.chatSwitcherButton).setOnClickListener {
                // selectedPlayer is read at click time, not bind time. Clicking the player who is
                // already selected sends null and clears the receiver; any other player becomes
                // the receiver.
                if (messager.selectedPlayer == player) {
                    setReceiverPlayerListener?.invoke(null)
                } else {
                    setReceiverPlayerListener?.invoke(player)
                }
            }
        } else {
            itemView.findViewById<ImageView>(R.id.chatSwitcherButton).visibility = View.GONE
        }

        itemView.findViewById<TextView>(R.id.rating).text = player.rating.toString()

        itemView.findViewById<TextView>(R.id.status).text = player.getStatus()

        itemView.findViewById<View>(R.id.playerDescription).findViewById<TextView>(R.id.playerName).text = player.name

        // Both branches set a colour so a reused row never keeps the blue of a money player.
        if (player.isMoneyPlayer) {
            itemView.findViewById<View>(R.id.playerDescription).findViewById<TextView>(R.id.playerName).setTextColor(Color.BLUE)
        } else {
            itemView.findViewById<View>(R.id.playerDescription).findViewById<TextView>(R.id.playerName).setTextColor(Color.BLACK)
        }

        itemView.findViewById<View>(R.id.playerDescription).setOnClickListener { callback(player) }
    }

    private fun setChatButtonIcon(isEnable: Boolean) {
        val img = itemView.findViewById<ImageView>(R.id.chatSwitcherButton)
        // The icon is applied as the view's background, not as its image source.
        img.background = ContextCompat.getDrawable(
            itemView.context,
            if (isEnable) R.drawable.chat_button_enable else R.drawable.chat_button_disable
        )
    }

}
