/*
 * Result of a name change, carrying only an optional numeric code.
 */
package com.syvavex.base.data.model.changeName

data class ChangeNameResponse(
    val code: Int? = null
)
