/*
 * Holds a required `do` string, backtick-escaped as a Kotlin keyword, and an optional name.
 */
package com.syvavex.base.data.model.checkName

data class CheckNameRequest(
    val `do`: String,
    val name: String? = null
)
