/*
 * Holds a ticket reply in which every field is nullable and defaults to null.
 */
package com.syvavex.base.data.model.ticket

data class TicketResponse(
    val code: Int? = null,
    val allowed: Int? = null,
    val reason: String? = null,
    val descr: String? = null,
)
