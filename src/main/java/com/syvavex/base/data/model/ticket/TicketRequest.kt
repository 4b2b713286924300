/*
 * Builds a ticket request body whose usr and sid default to the HTTPClient singleton's current
 * user and session.
 */
package com.syvavex.base.data.model.ticket

import com.syvavex.base.httpserver.HTTPClient

/**
 * Defaults are read once at construction, so later session changes never reach existing instances.
 */
class TicketRequest (
    /**
     * User identifier.
     */
    val usr: String? = HTTPClient.getInstance().user,
    /**
     * Session id.
     */
    val sid: String? = HTTPClient.getInstance().session,
    val receipt: String? = null
)
