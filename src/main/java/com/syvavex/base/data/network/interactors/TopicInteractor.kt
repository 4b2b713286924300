/*
 * Either creates a forum topic or fetches a page of topics, picking the API call by matching an
 * action string against the companion constants. The callback is then handed to the base class
 * enqueue.
 */
package com.syvavex.base.data.network.interactors

import com.syvavex.base.data.model.ForumListRequest
import com.syvavex.base.data.model.TopicList
import com.syvavex.base.data.network.ApiService

class TopicInteractor(private val apiService: ApiService?) : BaseInteractor<TopicList>() {

    fun execute(
        action: String,
        model: ForumListRequest,
        callback: (response: TopicList?, throwable: Throwable?) -> Unit
    ) {
        when (action) {
            CREATE_TOPIC -> {
                // All seven model fields must be non-null, because a missing one throws a
                // NullPointerException at its !! before the request exists.
                call = apiService?.createTopic(
                    model.usr!!,
                    model.sid!!,
                    model.`do`!!,
                    model.message!!,
                    model.topic!!,
                    model.forum!!,
                    model.action!!
                )
            }
            GET_LIST_TOPIC -> {
                // The list needs user, session, do, id and skip, and a null one throws at its !!.
                call = apiService?.getTopicList(
                    model.usr!!,
                    model.sid!!,
                    model.`do`!!,
                    model.id!!,
                    model.skip!!
                )
            }
        }

        super.enqueue(callback)
    }

    /**
     * Callers pass one of these constants as the action for execute.
     */
    companion object {
        const val GET_LIST_TOPIC = "GET_LIST_TOPIC"
        const val CREATE_TOPIC = "CREATE_TOPIC"
    }
}
