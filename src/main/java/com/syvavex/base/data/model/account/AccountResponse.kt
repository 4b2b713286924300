/*
 * Holds a response Gson decodes: a code, description, Rows list, string totals and date range; all
 * default to null when keys are absent.
 */
package com.syvavex.base.data.model.account

import com.google.gson.annotations.SerializedName

data class AccountResponse(
    val code: Int? = null,
    val rows: List<Rows>? = null,
    val descr: String? = null,
    @SerializedName("total_minus")
    val totalMinus: String? = null,
    @SerializedName("total_plus")
    val totalPlus: String? = null,
    @SerializedName("to_date")
    val toDate: String? = null,
    @SerializedName("from_date")
    val fromDate: String? = null
)
