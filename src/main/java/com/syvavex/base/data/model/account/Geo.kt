/*
 * The account's geo country, optional and serializable.
 */
package com.syvavex.base.data.model.account

import java.io.Serializable

data class Geo(
    val country: String? = null
) : Serializable
