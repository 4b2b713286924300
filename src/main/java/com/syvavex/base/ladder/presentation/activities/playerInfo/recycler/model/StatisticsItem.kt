/*
 * A caption and value row; value can be changed after creation, and an optional listener receives
 * this item.
 */
package com.syvavex.base.ladder.presentation.activities.playerInfo.recycler.model

data class StatisticsItem(
        val caption: String,
        var value: String?,
        val isClickable: Boolean = false,
        val onClickListener: ((item: StatisticsItem) -> Unit)? = null
) : Item()
