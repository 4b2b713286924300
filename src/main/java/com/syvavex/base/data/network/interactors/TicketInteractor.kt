/*
 * Sends ticket requests, choosing between a purchase check and a receipt acknowledgement by the
 * action string. The action string is also sent to the server as a parameter, and the result comes
 * through the base class enqueue.
 */
package com.syvavex.base.data.network.interactors

import com.syvavex.base.data.model.ticket.TicketRequest
import com.syvavex.base.data.model.ticket.TicketResponse
import com.syvavex.base.data.network.ApiService
import com.syvavex.base.httpserver.HTTPClient

class TicketInteractor(private val apiService: ApiService?) : BaseInteractor<TicketResponse>() {

    fun enqueue(
        action: String,
        model: TicketRequest,
        callback: (response: TicketResponse?, throwable: Throwable?) -> Unit
    ) {
        // User and session come from the model when set, and from the shared HTTP client
        // otherwise.
        val usr = model.usr ?: HTTPClient.getInstance().user
        val sid = model.sid ?: HTTPClient.getInstance().session
        when (action) {
            "can_buy" -> {
                call = apiService?.requestCanBuyTicket(usr, sid, action)
            }
            "google_ack_money" -> {
                // The receipt call is built only when a receipt exists, and it passes the model's
                // own user and session fields.
                if (model.receipt != null) {
                    call =
                        apiService?.sendTicketReceipt(model.usr, model.sid, action, model.receipt)
                }
            }
        }

        super.enqueue(callback)
    }
}
