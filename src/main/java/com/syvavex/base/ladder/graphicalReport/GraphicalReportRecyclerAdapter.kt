/*
 * Lists the report with one header row in front of the data rows, so adapter position n shows
 * tableList[n - 1]. Every position inflates the same card. The header gets a background colour and
 * an empty bind. Data rows bind their entry and load avatars for the first two players with
 * Picasso.
 */
package com.syvavex.base.ladder.graphicalReport

import com.syvavex.base.BaseApplication
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.syvavex.base.R
import com.syvavex.base.data.model.graphicalReport.GraphicalReportTableDescription
import com.squareup.picasso.Picasso

class GraphicalReportRecyclerAdapter(private var tableList: List<GraphicalReportTableDescription>?) :
    RecyclerView.Adapter<GraphicalReportViewHolder>() {

    enum class ItemViewType {
        HEADER,
        RAW
    }

    /**
     * viewType is not used here, but because the header has its own view type, RecyclerView only
     * reuses the header-coloured holder at position 0.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): GraphicalReportViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.ladder_graphical_report_card, parent, false)
        return GraphicalReportViewHolder(itemView)
    }

    // One extra row for the header
    override fun getItemCount(): Int {
        // A null list still yields the header alone; three entries give four items.
        return 1 + (tableList?.size ?: 0)
    }

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> ItemViewType.HEADER.ordinal
            else -> ItemViewType.RAW.ordinal
        }
    }

    override fun onBindViewHolder(holder: GraphicalReportViewHolder, position: Int) {
        if (getItemViewType(position) == ItemViewType.RAW.ordinal) {
            // The !! holds because when tableList is null the count is 1 and only the header
            // position is ever bound.
            val gr = tableList!![position - 1]
            holder.bind(gr)
            setAvatar(gr, holder)
        } else {
            holder.itemView.setBackgroundColor(
                ContextCompat.getColor(
                    holder.itemView.context,
                    R.color.ladder_graphical_header_original
                )
            )
            holder.bind()
        }
    }

    private fun setAvatar(table: GraphicalReportTableDescription, holder: GraphicalReportViewHolder) {
        var playerPhoto = holder.itemView.findViewById<View>(R.id.firstPlayerDescription)
            .findViewById<ImageView>(R.id.playerPhoto)
        // getOrNull turns a missing first or second player into null, which clears that photo.
        loadImage(table.players.getOrNull(0)?.id, playerPhoto, holder)
        playerPhoto = holder.itemView.findViewById<View>(R.id.secondPlayerDescription)
            .findViewById<ImageView>(R.id.playerPhoto)
        loadImage(table.players.getOrNull(1)?.id, playerPhoto, holder)
    }

    private fun loadImage(userID: String?, playerPhoto: ImageView, holder: GraphicalReportViewHolder) {
        if (userID != null) {
            Picasso.get()
                .load(BaseApplication.url("https://avatarhost.example/cgi-bin/get_avatar.plx?size=6&uid=$userID"))
                .into(playerPhoto)
        } else {
            // Cancelling stops a load started for this recycled view's earlier binding from
            // landing later, and clearing removes the previous player's avatar.
            Picasso.get()
                .cancelRequest(playerPhoto)
            playerPhoto
                .setImageDrawable(null)
        }
    }
}
