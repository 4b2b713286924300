/*
 * Binds a nullable list of tables into rows inflated from main_hall_tables_item, then sets player
 * avatars and name colors on top of what the holder's own bind sets. For each row,
 * onBindViewHolder hands the table, an odd-row flag and the click callback to the holder. It then
 * calls setAvatar and setNameTextColor, which reach into the two player description blocks by id.
 * Both helpers reset their views on every bind, because RecyclerView reuses rows that may still
 * show a previous table's avatar or color.
 */
package com.syvavex.base.mainhall

import android.graphics.Bitmap
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.R
import com.syvavex.base.model.BaseTable
import com.syvavex.base.model.Player

/**
 * Extended version of adapter which describe the one table item.
 * Has decorations for light/dark background tables
 */
class MainHallTablesRecyclerAdapterExtended(
    var tableList: List<BaseTable>?,
    val callback: (table: BaseTable) -> Unit
) :
    RecyclerView.Adapter<MainHallTablesViewHolderExtended>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): MainHallTablesViewHolderExtended {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.main_hall_tables_item, parent, false)
        return MainHallTablesViewHolderExtended(view)
    }

    override fun getItemCount(): Int {
        // A null list counts as zero rows, the same as an empty one.
        return tableList?.size ?: 0
    }

    override fun onBindViewHolder(holder: MainHallTablesViewHolderExtended, position: Int) {
        val current = tableList!![position]
        current?.let {
            // Odd positions pass true as the second argument: position 3 gives true and position 4
            // gives false, so the flag alternates row by row.
            holder.bind(current, position % 2 != 0, callback)
        }
        setAvatar(current, holder)
        setNameTextColor(current, holder)
    }

    private fun setAvatar(table: BaseTable?, holder: MainHallTablesViewHolderExtended) {
        // Get avatar image view
        val whitePlayerAvatar = holder.itemView.findViewById<View>(R.id.firstPlayerDescription)
            .findViewById<ImageView>(R.id.playerAvatar)
        val blackPlayerAvatar = holder.itemView.findViewById<View>(R.id.secondPlayerDescription)
            .findViewById<ImageView>(R.id.playerAvatar)

        // Get bitmap from current players in table
        val whiteAvatar = table?.whitePlayer?.getAvatar(Player.AvatarSize.MEDIUM)
        val blackAvatar = table?.blackPlayer?.getAvatar(Player.AvatarSize.MEDIUM)

        //Set bitmap to views
        setImage(whiteAvatar, whitePlayerAvatar)
        setImage(blackAvatar, blackPlayerAvatar)
    }

    /**
     * Set image depend on bitmap in table item
     */
    private fun setImage(avatar: Bitmap?, playerAvatar: ImageView) {
        // The background is cleared and one of the two branches always sets an image, so a reused
        // row never keeps a previous player's picture. A seat with no player, or a player with no
        // medium avatar, gets the outline person icon.
        playerAvatar.background = null
        if (avatar != null) {
            playerAvatar.setImageBitmap(avatar)
        } else {
            playerAvatar.setImageDrawable(playerAvatar.context.resources.getDrawable(R.drawable.ic_baseline_person_outline_24))
        }
    }

    private fun setNameTextColor(table: BaseTable?, holder: MainHallTablesViewHolderExtended) {
        val whitePlayerName = holder.itemView.findViewById<View>(R.id.firstPlayerDescription)
            .findViewById<TextView>(R.id.playerName)
        val blackPlayerName = holder.itemView.findViewById<View>(R.id.secondPlayerDescription)
            .findViewById<TextView>(R.id.playerName)
        val whitePlayer: Player? = table?.whitePlayer
        setPlayerNameColor(whitePlayer, whitePlayerName)
        val blackPlayer: Player? = table?.blackPlayer
        setPlayerNameColor(blackPlayer, blackPlayerName)
    }

    private fun setPlayerNameColor(player: Player?, playerName: TextView) {
        // Black is set first so that a reused row which last showed a money player drops the blue.
        // Only a non-null player with isMoneyPlayer turns blue.
        playerName.setTextColor(Color.BLACK)
        if (player != null && player.isMoneyPlayer) {
            playerName.setTextColor(Color.BLUE)
        }
    }
}
