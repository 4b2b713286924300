/*
 * The account's avatar id, null when the answer has none; serializable with the account.
 */
package com.syvavex.base.data.model.account

import java.io.Serializable

data class Avatar(
    val id: Int? = null
) : Serializable
