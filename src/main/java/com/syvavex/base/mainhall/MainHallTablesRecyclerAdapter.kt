/*
 * Turns a list of tables into two-player rows for a RecyclerView. On each bind the holder first
 * applies shading and the click callback. The adapter then sets the avatars, rating texts and name
 * colours itself, with the white player in the first slot and the black player in the second.
 * setTableList swaps the list without notifying observers.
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

class MainHallTablesRecyclerAdapter(
    private var tableList: List<BaseTable>?, val callback: (BaseTable) -> Unit
) : RecyclerView.Adapter<MainHallTablesViewHolder>() {

    fun setTableList(list: List<BaseTable>?) {
        tableList = list
    }

    fun getTableList(): List<BaseTable>? = tableList

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainHallTablesViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.main_hall_tables_item, parent, false)
        return MainHallTablesViewHolder(view)
    }

    /**
     * A null list yields zero rows.
     */
    override fun getItemCount(): Int = tableList?.size ?: 0

    override fun onBindViewHolder(holder: MainHallTablesViewHolder, position: Int) {
        val table = tableList!![position]

        if (table != null) {
            // Even positions bind light (isDark false) and odd positions dark, giving alternating
            // row shading.
            if (position % 2 == 0) {
                holder.bind(table, false, callback)
            } else {
                holder.bind(table, true, callback)
            }
        }

        // These three steps sit outside the null check and accept a nullable table. A null table
        // leads them to placeholder avatars, null rating text and black names.
        setAvatar(table, holder)
        setLadderText(table, holder)
        setNameTextColor(table, holder)
    }

    private fun setAvatar(table: BaseTable?, holder: MainHallTablesViewHolder) {
        // Both containers hold a view with the id playerAvatar, so each one is looked up inside
        // its own container to keep the two apart.
        val firstPlayerAvatar = holder.itemView.findViewById<View>(R.id.firstPlayerDescription)
            .findViewById<ImageView>(R.id.playerAvatar)
        val secondPlayerAvatar = holder.itemView.findViewById<View>(R.id.secondPlayerDescription)
            .findViewById<ImageView>(R.id.playerAvatar)

        setImage(table?.whitePlayer?.getAvatar(Player.AvatarSize.MEDIUM), firstPlayerAvatar)
        setImage(table?.blackPlayer?.getAvatar(Player.AvatarSize.MEDIUM), secondPlayerAvatar)
    }

    private fun setImage(avatar: Bitmap?, playerAvatar: ImageView) {
        // Clearing the background drops leftover content from a recycled row. A missing bitmap
        // falls back to the person-outline placeholder.
        playerAvatar.background = null
        if (avatar != null) playerAvatar.setImageBitmap(avatar) else playerAvatar.setImageDrawable(
            playerAvatar.context.getDrawable(R.drawable.ic_baseline_person_outline_24)
        )
    }

    private fun setLadderText(table: BaseTable?, holder: MainHallTablesViewHolder) {
        val firstTextRating = holder.itemView.findViewById<TextView>(R.id.firstRating)
        setRatingNumber(firstTextRating, table?.whitePlayerRating)

        val secondTextRating = holder.itemView.findViewById<TextView>(R.id.secondRating)
        setRatingNumber(secondTextRating, table?.blackPlayerRating)
    }

    private fun setRatingNumber(rating: TextView, ratingText: String?) {
        // Size and colour are reset on every bind so recycled rows start from the same style
        // whatever text arrives.
        rating.textSize = 14f
        rating.setTextColor(rating.context.resources.getColor(R.color.text_black))
        rating.text = ratingText
    }

    private fun setNameTextColor(table: BaseTable?, holder: MainHallTablesViewHolder) {
        val firstName =
            holder.itemView.findViewById<View>(R.id.firstPlayerDescription).findViewById<TextView>(R.id.playerName)
        val secondName =
            holder.itemView.findViewById<View>(R.id.secondPlayerDescription).findViewById<TextView>(R.id.playerName)

        setPlayerNameColor(table?.whitePlayer, firstName)
        setPlayerNameColor(table?.blackPlayer, secondName)
    }

    private fun setPlayerNameColor(player: Player?, playerName: TextView) {
        // Black is set first and replaced by blue only for a money player. A null player or a
        // false flag leaves the name black.
        playerName.setTextColor(Color.BLACK)
        if (player?.isMoneyPlayer == true) {
            playerName.setTextColor(Color.BLUE)
        }
    }
}
