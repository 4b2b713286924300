package com.syvavex.base.data.model.registration

/**
 * Only `do` is required; every other field defaults to null, so callers set just the fields their
 * request needs.
 */
data class RegistrationRequest (
    val usr: String? = null,
    val sid: String? = null,
    val email: String? = null,
    val phone: String? = null,

    val newusr: String? = null,
    val password: String? = null,
    val `do`: String,
    val token: String? = null,
    val name: String? = null,

)
