/*
 * Holds a registration reply; every field is nullable and defaults to null.
 */
package com.syvavex.base.data.model.registration

data class RegistrationResponse (
    val code: Int? = null,
    val session: String? = null,
    val usr: String? = null,
    val descr: String? = null,

    )
