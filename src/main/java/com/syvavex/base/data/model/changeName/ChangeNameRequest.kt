/*
 * Name change request: `do` is required, both name parts are optional.
 */
package com.syvavex.base.data.model.changeName

data class ChangeNameRequest(
    val firstname: String? = null,
    val lastname: String? = null,
    val `do`: String
)
