/*
 * Feeds a list of challenge chat messages into a RecyclerView, inflating one item layout per row
 * and handing each TalksItem to ChatItemVIewHolder for binding.
 */
package com.syvavex.base.ladder.presentation.activities.challengeChat.recycler

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.R
import com.syvavex.base.data.model.challenge.TalksItem

import java.util.LinkedList

class ChallengeChatAdapter(private val context: Context): RecyclerView.Adapter<ChatItemVIewHolder>() {

    /**
     * Assigning a new list redraws every row through notifyDataSetChanged. Changes made inside the
     * current list do not trigger the setter and are not shown.
     */
    var talks: List<TalksItem> = LinkedList<TalksItem>()
        set(value){
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatItemVIewHolder {
        val rootView = LayoutInflater.from(context).inflate(R.layout.view_holder_challenge_chat_item, parent, false)
        return ChatItemVIewHolder(rootView)
    }

    override fun getItemCount(): Int {
        return talks.size
    }

    override fun onBindViewHolder(holder: ChatItemVIewHolder, position: Int) {
        holder.setData(talks[position])
    }
}
