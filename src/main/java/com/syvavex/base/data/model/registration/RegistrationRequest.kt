package com.syvavex.base.data.model.registration

/**
 * Only `command` is required; every other field defaults to null, so callers set just the fields their
 * request needs.
 */
data class RegistrationRequest (
    val usr: String? = null,
    val session: String? = null,
    val email: String? = null,
    val phone: String? = null,

    val userName: String? = null,
    val passwd: String? = null,
    val command: String,
    val uid: String? = null,
    val name: String? = null,

)
