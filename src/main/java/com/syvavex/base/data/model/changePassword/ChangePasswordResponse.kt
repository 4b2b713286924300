/*
 * Result of a password change: an optional numeric code and description.
 */
package com.syvavex.base.data.model.changePassword

data class ChangePasswordResponse(
    val code: Int? = null,
    val descr: String? = null
)
