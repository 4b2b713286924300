/*
 * Fills one main hall row from a BaseTable: the row background, the table number, ticket and match
 * texts, and one seat block per player. bind paints the background from the isDark flag and sets
 * the texts. It then calls setFirstPlayer and setSecondPlayer, which show either the seated
 * player's description and rating or a play button for an empty seat. Tapping the row hands the
 * table to the caller's callback, while tapping a play button goes through onClickPlayButton to
 * ask the data provider to join that table for play. Each seat branch sets the visibility of the
 * play button, the description block and the rating, so a recycled row shows no leftovers from its
 * previous table.
 */
package com.syvavex.base.mainhall

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import com.syvavex.base.data.network.TCPClient
import com.syvavex.base.domain.helpers.SendMessageHelper
import com.syvavex.base.misc.DataProvider
import com.syvavex.base.model.BaseTable
import com.zenberel.utils.Log

class MainHallTablesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind(table: BaseTable, isDark: Boolean, callback: (BaseTable) -> Unit) {
        if (isDark) {
            // isDark true uses main_hall_item_bg and false uses white; the caller decides which
            // rows get which.
            itemView.setBackgroundColor(itemView.context.resources.getColor(R.color.main_hall_item_bg))
        } else {
            itemView.setBackgroundColor(itemView.context.resources.getColor(R.color.white))
        }
        itemView.findViewById<TextView>(R.id.table).text = table.tableNumber
        itemView.findViewById<TextView>(R.id.ticket).text = table.ticketString
        itemView.findViewById<TextView>(R.id.points).text = table.matchString
        setFirstPlayer(table)
        setSecondPlayer(table)
        // The listener is replaced on each bind, so it reports the table currently bound rather
        // than one from an earlier use of the row.
        itemView.setOnClickListener(View.OnClickListener { callback(table) })
    }

    private fun setFirstPlayer(table: BaseTable?) {
        // A seat counts as empty when whitePlayer is null. The first block is the white side, and
        // setSecondPlayer handles the black side.
        if (table?.whitePlayer == null) {
            itemView.findViewById<Button>(R.id.firstPlay).visibility = View.VISIBLE
            // An empty seat shows the ladder icon only at a ladder table.
            table?.let {
                if (it.isLadderGame) {
                    itemView.findViewById<ImageView>(R.id.ladderImageFirst).visibility =
                        View.VISIBLE
                } else itemView.findViewById<ImageView>(R.id.ladderImageFirst).visibility = View.GONE
            }
            itemView.findViewById<View>(R.id.firstPlayerDescription).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.firstRating).visibility = View.GONE
            // The listener captures the table from this bind. Because it is set again on each bind
            // of an empty seat, a reused button joins the table now shown.
            itemView.findViewById<Button>(R.id.firstPlay)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        onClickPlayButton(table)
                    }
                })
        } else {
            // For an occupied seat the play button and ladder icon are hidden unconditionally, so
            // a ladder table whose seat is taken shows no ladder icon there.
            itemView.findViewById<Button>(R.id.firstPlay).visibility = View.GONE
            itemView.findViewById<ImageView>(R.id.ladderImageFirst).visibility = View.GONE
            itemView.findViewById<View>(R.id.firstPlayerDescription).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.firstRating).visibility = View.VISIBLE
            (itemView.findViewById<View>(R.id.firstPlayerDescription)
                .findViewById<TextView>(R.id.playerName)).text =
                table?.whitePlayerName
        }
    }

    private fun setSecondPlayer(table: BaseTable?) {
        // Mirrors setFirstPlayer for the black side, using the second block's ids and blackPlayer
        // as the emptiness test.
        if (table?.blackPlayer == null) {
            itemView.findViewById<Button>(R.id.secondPlay).visibility = View.VISIBLE
            table?.let {
                if (it.isLadderGame) {
                    itemView.findViewById<ImageView>(R.id.ladderImageSecond).visibility =
                        View.VISIBLE
                } else itemView.findViewById<ImageView>(R.id.ladderImageSecond).visibility = View.GONE
            }
            itemView.findViewById<View>(R.id.secondPlayerDescription).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.secondRating).visibility = View.GONE
            itemView.findViewById<Button>(R.id.secondPlay)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        onClickPlayButton(table)
                    }
                })
        } else {
            itemView.findViewById<Button>(R.id.secondPlay).visibility = View.GONE
            itemView.findViewById<ImageView>(R.id.ladderImageSecond).visibility = View.GONE
            // Rating and description are made visible here, but only the name text is set in this
            // method.
            itemView.findViewById<TextView>(R.id.secondRating).visibility = View.VISIBLE
            itemView.findViewById<View>(R.id.secondPlayerDescription).visibility = View.VISIBLE
            (itemView.findViewById<View>(R.id.secondPlayerDescription)
                .findViewById<TextView>(R.id.playerName)).text =
                table?.blackPlayerName
        }
    }

    private fun onClickPlayButton(table: BaseTable?) {
        val tcpClient: TCPClient? = BaseApplication.instance.connectManager.tcpClient
        val dataProvider: DataProvider? = tcpClient?.dataProvider
        // Joining goes ahead only when the TCP client, its data provider and a current player all
        // exist. Otherwise the tap does nothing and nothing is shown to the user.
        if (dataProvider?.currentPlayer != null) {
            Log.d(javaClass.simpleName, "call joinTable from MainHallActivity, second item click")
            val context: Context = itemView.context
            table?.let {
                // The table's tid identifies the table to join, and JoinMode.PLAY is the mode.
                // Both seat buttons lead to this same call.
                dataProvider.joinTable(
                    context,
                    it.tid,
                    SendMessageHelper.JoinMode.PLAY,
                    false,
                    null
                )
            }
        }
    }

}
