/*
 * Result of a login change: an optional numeric code and description.
 */
package com.syvavex.base.data.model.changeLogin

data class ChangeLoginResponse(
    val code: Int? = null,
    val descr: String? = null
)
