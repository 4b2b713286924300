/*
 * Shows one ticket statement item in four labels of the inflated cell, and maps the server's type
 * letter to a row type.
 */
package com.syvavex.base.manageaccount

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.syvavex.base.R

/**
 * One row of the ticket statement (the root of R.layout.balance_cell).
 */
class BalanceCell(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * A null item clears all four labels; the views are looked up again on every call.
     */
    fun setBalance(item: BalanceItem?) {
        findViewById<TextView>(R.id.timeLabel).text = item?.time
        findViewById<TextView>(R.id.descriptionLabel).text = item?.description
        findViewById<TextView>(R.id.amountLabel).text = item?.amount
        findViewById<TextView>(R.id.balanceLabel).text = item?.balance
    }

    class BalanceItem(
        val id: String?,
        val description: String?,
        val time: String,
        val amount: String?,
        val balance: String,
        val type: BalanceItemType
    )

    /**
     * The statement row's type: M a match, V virtual goods; the others open no page.
     */
    enum class BalanceItemType {
        MATCH, VIRTUAL_GOODS, UNKNOWN;

        companion object {
            /**
             * The match is exact and case-sensitive: M gives MATCH, V gives VIRTUAL_GOODS, and m
             * or any other text gives UNKNOWN.
             */
            fun fromString(type: String): BalanceItemType = when (type) {
                "M" -> MATCH
                "V" -> VIRTUAL_GOODS
                else -> UNKNOWN
            }
        }
    }
}
