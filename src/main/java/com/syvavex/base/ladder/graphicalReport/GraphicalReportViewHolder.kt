/*
 * Fills one row of a graphical match report. bind(table) writes the date, the event type and up to
 * two players' names, finishing ranks and rank changes into nested included views, and colors a
 * winner's name. The no-argument bind() turns the same layout into a header row with fixed titles.
 * Each player's fields are found by first looking up the included container and then the shared
 * child id inside it, so both players reuse the same child ids.
 */
package com.syvavex.base.ladder.graphicalReport

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.R
import com.syvavex.base.data.model.graphicalReport.GraphicalReportPlayerDescription
import com.syvavex.base.data.model.graphicalReport.GraphicalReportTableDescription
import com.zenberel.utils.AutoResizeTextView

class GraphicalReportViewHolder constructor(
        itemView: View
) : RecyclerView.ViewHolder(itemView) {

    /**
     * Fixed header labels, plus the placeholder text a position may hold instead of a number.
     */
    companion object {
        private const val DATE = "DATE"
        private const val EVENT = "EVENT"
        private const val FIRST_PLAYER = "FIRST PLAYER"
        private const val SECOND_PLAYER = "SECOND PLAYER"
        private const val OVER_999 = "> 999"
        private const val RANK = "RANK"
    }

    /**
     * Null date or event shows as empty text; players must hold at least one entry, because
     * setFirstPlayer reads index 0 without a check.
     */
    fun bind(table: GraphicalReportTableDescription) {
        itemView.findViewById<AutoResizeTextView>(R.id.date).text = table.date ?: ""
        itemView.findViewById<AutoResizeTextView>(R.id.event).text = table.event_type ?: ""
        setFirstPlayer(table)
        setSecondPlayer(table)
    }

    /**
     * Null name or positions become empty strings, which setJumpPos then treats as unknown and
     * renders as a blank change.
     */
    private fun setFirstPlayer(table: GraphicalReportTableDescription) {
        val name: String = table.players[0].name ?: ""
        val startPos: String = table.players[0].posStart ?: ""
        val currentPos: String = table.players[0].posFinish ?: ""

        itemView.findViewById<View>(R.id.firstPlayerDescription).findViewById<AutoResizeTextView>(R.id.playerName).text = name
        itemView.findViewById<View>(R.id.firstPlayerRank).findViewById<AutoResizeTextView>(R.id.graphicalCurrentPos).text = currentPos
        setJumpPos(startPos, currentPos, itemView.findViewById<View>(R.id.firstPlayerRank).findViewById(R.id.graphicalJumpPos))
        setWinner(itemView.findViewById<View>(R.id.firstPlayerDescription).findViewById<AutoResizeTextView>(R.id.playerName),
                table.players[0].isWinner == 1)
    }

    /**
     * The second player is optional; starting from empty strings means a row with one player still
     * overwrites the name and rank left by a previously bound row.
     */
    private fun setSecondPlayer(table: GraphicalReportTableDescription) {
        var name = ""
        var startPos = ""
        var currentPos = ""

        if (table.players.size > 1) {
            name = table.players[1].name ?: ""
            startPos = table.players[1].posStart ?: ""
            currentPos = table.players[1].posFinish ?: ""

            setWinner(itemView.findViewById<View>(R.id.secondPlayerDescription).findViewById<AutoResizeTextView>(R.id.playerName),
                    table.players[1].isWinner == 1)

            setJumpPos(startPos, currentPos, itemView.findViewById<View>(R.id.secondPlayerRank).findViewById(R.id.graphicalJumpPos))
        } else {
            // Only the jump text needs explicit clearing here, since name and current position are
            // written below from the empty defaults.
            itemView.findViewById<View>(R.id.secondPlayerRank).findViewById<AutoResizeTextView>(R.id.graphicalJumpPos).text = ""
        }

        itemView.findViewById<View>(R.id.secondPlayerDescription).findViewById<AutoResizeTextView>(R.id.playerName).text = name
        itemView.findViewById<View>(R.id.secondPlayerRank).findViewById<AutoResizeTextView>(R.id.graphicalCurrentPos).text = currentPos
    }

    // Shows the rank change: a smaller rank number is better, so moving down to it is a gain ("+").
    private fun setJumpPos(startPos: String, finishPos: String, graphicalJumpPos: TextView) {

        // "> 999" is a placeholder, not a number; it must be checked before toInt(), which would
        // throw on it, as must an empty position. Any other non-numeric position also throws below.
        if (startPos == OVER_999 || finishPos == OVER_999 || startPos.isEmpty() || finishPos.isEmpty())
            graphicalJumpPos.text = ""
        else if (startPos == finishPos) {
            graphicalJumpPos.text = "0"
        } else if (startPos.toInt() < finishPos.toInt()) {
            graphicalJumpPos.text = "- " + (finishPos.toInt() - startPos.toInt())
        } else if (startPos.toInt() > finishPos.toInt()){
            graphicalJumpPos.text = "+ " + (startPos.toInt() - finishPos.toInt())
        } else {
            graphicalJumpPos.text = ""
        }
    }

    /**
     * Both branches set a color, so a recycled view never keeps the red from an earlier winner.
     */
    private fun setWinner(playerName: TextView, isWinner: Boolean) {
        if (isWinner)
            playerName.setTextColor(ContextCompat.getColor(itemView.context, R.color.red))
        else
            playerName.setTextColor(ContextCompat.getColor(itemView.context, R.color.text_black))
    }

    /**
     * Header variant: shows the rank titles on both rank views and replaces the player photo and
     * name with a title label.
     */
    fun bind() {
        itemView.findViewById<View>(R.id.firstPlayerRank).findViewById<AutoResizeTextView>(R.id.graphicalTitleRank).visibility = View.VISIBLE
        itemView.findViewById<View>(R.id.firstPlayerRank).findViewById<AutoResizeTextView>(R.id.graphicalTitleRank).text = RANK
        itemView.findViewById<View>(R.id.secondPlayerRank).findViewById<AutoResizeTextView>(R.id.graphicalTitleRank).visibility = View.VISIBLE
        itemView.findViewById<View>(R.id.secondPlayerRank).findViewById<AutoResizeTextView>(R.id.graphicalTitleRank).text = RANK
        setProperty(itemView.findViewById(R.id.firstPlayerDescription), FIRST_PLAYER)
        setProperty(itemView.findViewById(R.id.secondPlayerDescription), SECOND_PLAYER)
        itemView.findViewById<AutoResizeTextView>(R.id.date).text = DATE
        itemView.findViewById<AutoResizeTextView>(R.id.event).text = EVENT
    }

    /**
     * The name view is hidden rather than cleared, so the header shows only the fixed title.
     */
    private fun setProperty(playerDescription: View, textPlayerTitle: String) {
        playerDescription.findViewById<ImageView>(R.id.playerPhoto).visibility = View.GONE
        playerDescription.findViewById<AutoResizeTextView>(R.id.playerName).visibility = View.GONE
        playerDescription.findViewById<AutoResizeTextView>(R.id.playerTitle).visibility = View.VISIBLE
        playerDescription.findViewById<AutoResizeTextView>(R.id.playerTitle).text = textPlayerTitle
    }

}
