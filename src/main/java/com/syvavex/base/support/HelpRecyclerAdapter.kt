/*
 * Displays a list of labels as card rows and hands the clicked row's label text to a callback. A
 * row shows its logo only when its label equals the more_games string.
 */
package com.syvavex.base.support

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.R

class HelpRecyclerAdapter(
    private var list : List<String>?,
    private var callback: (String) -> Unit
) :
    RecyclerView.Adapter<HelpRecyclerAdapter.HelpViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HelpViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.base_item_layout_card, parent, false)
        return HelpViewHolder(view)
    }

    override fun getItemCount(): Int = list?.size ?: 0

    override fun onBindViewHolder(holder: HelpViewHolder, position: Int) {
        // getItemCount reports 0 for a null list, so this is only called when the list has
        // entries.
        holder.bind(list!![position], callback)
    }

    class HelpViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        fun bind(name: String,callback: (String) -> Unit) {
            itemView.findViewById<TextView>(R.id.text).text = name
            // Visibility is set in both branches because a recycled card may keep the logo state
            // left by an earlier label.
            if (name != itemView.context.getString(R.string.more_games)) {
                itemView.findViewById<ImageView>(R.id.logo).visibility = View.GONE

            } else {
                itemView.findViewById<ImageView>(R.id.logo).visibility = View.VISIBLE
            }

            itemView.setOnClickListener {
                // The text is read from the view at click time, so the callback receives the label
                // set by the most recent bind of this card.
                callback(itemView.findViewById<TextView>(R.id.text).text.toString())
            }
        }

    }




}
