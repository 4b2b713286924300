/*
 * Binds one news row: on each bind it looks up newsText and shows the item's time, through
 * toString, then a comma and the news text.
 */
package com.syvavex.base.ladder.presentation.activities.main.ladderhalladapter.ladderholder

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvavex.base.R
import com.syvavex.base.ladder.model.News

class NewsTableHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(news: News) {
        val footerText = itemView.findViewById<TextView>(R.id.newsText)
        footerText.text = "${news.newsTime.toString()}, ${news.news}"
    }
}
