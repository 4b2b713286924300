/*
 * An account's optional country and city, serializable with the rest of the account data.
 */
package com.syvavex.base.data.model.account

import java.io.Serializable

data class Address(
    val country: String? = null,
    val city: String? = null
) : Serializable
