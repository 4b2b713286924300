/*
 * Holds a nullable integer code and descr text, each defaulting to null.
 */
package com.syvavex.base.data.model.checkName

data class CheckNameResponse(
    val code: Int? = null,
    val descr: String? = null
)
