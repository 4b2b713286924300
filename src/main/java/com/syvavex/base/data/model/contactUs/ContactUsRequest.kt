/*
 * Groups nullable text fields and an optional log File; only username and session are var, so they
 * can be assigned after construction.
 */
package com.syvavex.base.data.model.contactUs

import java.io.File

data class ContactUsRequest(
    var username: String? = null,
    var session: String? = null,
    val issue: String? = null,
    val name: String? = null,
    val email: String? = null,
    val category: String? = null,
    val yourComments: String? = null,
    val key: String? = null,
    val log: File? = null,
)
