/*
 * An account's optional first and last name, serializable with the rest of the account.
 */
package com.syvavex.base.data.model.account

import java.io.Serializable

data class RealName(
    val firstName: String? = null,
    val lastName: String? = null
) : Serializable
