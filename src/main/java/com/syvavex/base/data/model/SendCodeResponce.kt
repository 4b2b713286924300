/*
 * Holds a numeric code and a desct text, both nullable and null by default.
 */
package com.syvavex.base.data.model

data class SendCodeResponce(
    val code: Int? = null,
    val desct: String? = null,
)
