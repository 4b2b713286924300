/*
 * Shows a list of nullable strings as rows, each with a text label and a divider that is hidden on
 * the last row. Clicking a row passes the row's position, not its text, to the callback given at
 * construction, so the caller maps positions back to its own list.
 */
package com.syvavex.base.support

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.R

class ContactUsAdapter(
    private var list : List<String?>?,
    private var callback: (Int) -> Unit
) :
    RecyclerView.Adapter<ContactUsAdapter.ContactUsHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactUsHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.contact_us_item, parent, false)
        return ContactUsHolder(view)
    }

    /**
     * A null list counts as empty, so no rows are created or bound.
     */
    override fun getItemCount(): Int = list?.size ?: 0

    override fun onBindViewHolder(holder: ContactUsHolder, position: Int) {
        list?.let {
            // A null entry is shown as an empty label instead of being skipped, which keeps
            // positions aligned with the list.
            val name = it[position] ?: ""
            // size - 1 is the index of the last row: for three entries it is 2, so only position 2
            // hides its divider.
            holder.bind(name, position, list!!.size - 1, callback)
        }
    }

    class ContactUsHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        fun bind(name: String, position : Int, lastElement : Int, callback: (Int) -> Unit) {

            // The last item has no divider below it
            if (position == lastElement) {
                itemView.findViewById<View>(R.id.divider).visibility = View.GONE
            } else {
                // Set explicitly because a recycled view may still carry GONE from having been the
                // last row earlier.
                itemView.findViewById<View>(R.id.divider).visibility = View.VISIBLE

            }

            itemView.findViewById<TextView>(R.id.text).text = name
            // The listener is replaced on every bind, so it always captures the position of the
            // current binding.
            itemView.setOnClickListener {
                callback(position)
            }
        }

    }




}
