/*
 * Either creates a forum reply or fetches a reply list. It picks the API call by matching an
 * action string against the companion constants, reads the fields from a ForumListRequest, and
 * then hands the callback to the base class enqueue.
 */
package com.syvavex.base.data.network.interactors

import com.syvavex.base.data.model.ForumListRequest
import com.syvavex.base.data.model.ReplyList
import com.syvavex.base.data.network.ApiService

class ReplyInteractor(private val apiService: ApiService?) : BaseInteractor<ReplyList>() {

    fun execute(
        action: String,
        model: ForumListRequest,
        callback: (response: ReplyList?, throwable: Throwable?) -> Unit
    ) {
        // The action must equal one of the companion constants exactly; any other string matches
        // no branch.
        when (action) {
            CREATE_REPLY -> {
                // Every field used here must be set, because each !! throws a NullPointerException
                // before the request is built.
                call = apiService?.createReply(
                    model.usr!!,
                    model.sid!!,
                    model.`do`!!,
                    model.message!!,
                    model.thread!!,
                    model.Subject!!
                )
            }
            GET_LIST_REPLY -> {
                // The list needs only user, session, do and id; message, thread and Subject may be
                // null here.
                call = apiService?.getReplyList(
                    model.usr!!,
                    model.sid!!,
                    model.`do`!!,
                    model.id!!
                )
            }
        }

        super.enqueue(callback)
    }

    companion object {
        const val GET_LIST_REPLY = "GET_LIST_REPLY"
        const val CREATE_REPLY = "CREATE_REPLY"
    }
}
