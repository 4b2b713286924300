/*
 * Fills one recycled list row with a table's details and wires its clicks. bind sets the
 * background from the isDark flag and writes the table number, ticket and match texts. It then
 * lays out each seat: an empty seat shows its play button, and an occupied seat hides the button
 * and shows the player's description and rating views. A row click hands the table to the caller's
 * callback, while a play button joins the table through onClickPlayButton.
 */
package com.syvavex.base.mainhall

import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import com.syvavex.base.domain.helpers.SendMessageHelper
import com.syvavex.base.model.BaseTable
import com.zenberel.utils.Log

class MainHallTablesViewHolderExtended(
        itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Call this on every rebind, because each branch below resets every view it touches; otherwise
     * a recycled row keeps the colour, visibility and listeners left by the previous table.
     */
    fun bind(table: BaseTable, isDark: Boolean, callback: (BaseTable) -> Unit) {
        if (isDark) {
            itemView.setBackgroundColor(itemView.context.resources.getColor(R.color.main_hall_item_bg))
        } else {
            itemView.setBackgroundColor(itemView.context.resources.getColor(R.color.white))
        }

        itemView.findViewById<TextView>(R.id.table).text = table.tableNumber
        itemView.findViewById<TextView>(R.id.ticket).text = table.ticketString
        itemView.findViewById<TextView>(R.id.points).text = table.matchString
        setFirstPlayer(table)
        setSecondPlayer(table)

        // The listener captures this call's table, so a click reports the table most recently
        // bound.
        itemView.setOnClickListener {
            callback(table)
        }
    }

    /**
     * Only whether whitePlayer is null decides the layout. The shown name comes from
     * whitePlayerName, and the rating view is only made visible; its text is not set here.
     */
    private fun setFirstPlayer(table: BaseTable) {
        if (table.whitePlayer == null) {
            itemView.findViewById<Button>(R.id.firstPlay).apply {
                visibility = View.VISIBLE
            }
            itemView.findViewById<View>(R.id.firstPlayerDescription).apply {
                visibility = View.GONE
            }
            itemView.findViewById<TextView>(R.id.firstRating).apply {
                visibility = View.GONE
            }

            // This listener is set only for an empty seat. When the seat is taken the button is
            // hidden, so a listener left from an earlier bind cannot be reached.
            itemView.findViewById<Button>(R.id.firstPlay).setOnClickListener {
                onClickPlayButton(table)
            }
        } else {
            itemView.findViewById<Button>(R.id.firstPlay).apply {
                visibility = View.GONE
            }
            itemView.findViewById<View>(R.id.firstPlayerDescription).apply {
                visibility = View.VISIBLE
            }
            itemView.findViewById<TextView>(R.id.firstRating).apply {
                visibility = View.VISIBLE
            }
            itemView.findViewById<View>(R.id.firstPlayerDescription).run {
                findViewById<TextView>(R.id.playerName).text = table.whitePlayerName
            }
        }
    }

    /**
     * Mirrors setFirstPlayer for the blackPlayer seat, using the second set of views.
     */
    private fun setSecondPlayer(table: BaseTable) {
        if (table.blackPlayer == null) {
            itemView.findViewById<Button>(R.id.secondPlay).apply {
                visibility = View.VISIBLE
            }
            itemView.findViewById<View>(R.id.secondPlayerDescription).apply {
                visibility = View.GONE
            }
            itemView.findViewById<TextView>(R.id.secondRating).apply {
                visibility = View.GONE
            }

            itemView.findViewById<Button>(R.id.secondPlay).setOnClickListener {
                onClickPlayButton(table)
            }
        } else {
            itemView.findViewById<Button>(R.id.secondPlay).apply {
                visibility = View.GONE
            }
            itemView.findViewById<TextView>(R.id.secondRating).apply {
                visibility = View.VISIBLE
            }
            itemView.findViewById<View>(R.id.secondPlayerDescription).apply {
                visibility = View.VISIBLE
            }
            itemView.findViewById<View>(R.id.secondPlayerDescription).run {
                findViewById<TextView>(R.id.playerName).text = table.blackPlayerName
            }
        }
    }

    /**
     * Both seat buttons pass the same arguments, so the call does not say which seat to take. It
     * needs a TCP client with a data provider and a current player; otherwise the tap is ignored
     * without feedback.
     */
    private fun onClickPlayButton(table: BaseTable) {
        val dataProvider = BaseApplication
                .getInstance().connectManager.tcpClient?.dataProvider
        if (dataProvider != null && dataProvider.currentPlayer != null) {
            Log.d(
                    javaClass.simpleName, "call joinTable from MainHallActivity, second item click")
            dataProvider.joinTable(
                    itemView.context,
                    table.tid,
                    SendMessageHelper.JoinMode.PLAY,
                    false, null)
        }
    }
}
