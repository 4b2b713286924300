/*
 * Password change request: `do` is required, old and new passwords are optional.
 */
package com.syvavex.base.data.model.changePassword

data class ChangePasswordRequest(
    val `do`: String,
    val oldPassword: String? = null,
    val newPassword: String? = null

)
