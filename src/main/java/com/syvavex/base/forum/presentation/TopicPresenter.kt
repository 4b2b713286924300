/*
 * Builds forum requests for listing and creating topics and replies and passes them to two
 * interactors that share one ApiService taken from the NetworkClient singleton. Each request
 * carries the current user and session, read from the HTTPClient singleton at call time. These are
 * followed by an action string and positional fields whose meaning changes with the action.
 * Results reach the caller's callback as a nullable list and a nullable Throwable, and the
 * presenter keeps no state between calls.
 */
package com.syvavex.base.forum.presentation

import com.syvavex.base.Game
import com.syvavex.base.data.model.ForumListRequest
import com.syvavex.base.data.model.ReplyList
import com.syvavex.base.data.model.TopicList
import com.syvavex.base.data.network.ApiService
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.ReplyInteractor
import com.syvavex.base.data.network.interactors.TopicInteractor
import com.syvavex.base.httpserver.HTTPClient

class TopicPresenter {
    /**
     * Resolved once when the presenter is constructed, so both interactors send through the same
     * ApiService instance.
     */
    private val api: ApiService = NetworkClient.getInstance().api

    private val topicInteractor = TopicInteractor(api)
    private val replyInteractor = ReplyInteractor(api)

    /**
     * Lists the current game's topics with action "forum". The game id goes in the fourth field
     * and skipCount is forwarded unchanged as a string in the fifth, while the remaining six
     * fields stay null.
     */
    fun getTopicList(skipCount: String, callback: (TopicList?, Throwable?) -> Unit) {
        topicInteractor.execute(
            "GET_LIST_TOPIC",
            ForumListRequest(
                HTTPClient.getInstance().user,
                HTTPClient.getInstance().session,
                "forum",
                Game.getInstance().gameId.toString(),
                skipCount,
                null,
                null,
                null,
                null,
                null,
                null,
            ),
            callback)
    }

    /**
     * Lists one thread's replies with action "thread". topicId sits in the same fourth slot that
     * getTopicList uses for the game id, and no skip value is sent.
     */
    fun getReplyList(topicId: String, callback: (ReplyList?, Throwable?) -> Unit) {
        replyInteractor.execute(
            "GET_LIST_REPLY",
            ForumListRequest(
                HTTPClient.getInstance().user,
                HTTPClient.getInstance().session,
                "thread",
                topicId,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
            ),
            callback)
    }

    /**
     * Topic creation puts the game id in a later field than listing does and tags the thread
     * "issue".
     */
    fun createTopic(title: String, message: String, callback: (TopicList?, Throwable?) -> Unit) {
        // Message goes before title here, in the sixth and seventh fields. Both are Strings, so
        // swapping the two arguments would still compile.
        topicInteractor.execute(
            "CREATE_TOPIC",
            ForumListRequest(
                HTTPClient.getInstance().user,
                HTTPClient.getInstance().session,
                "thread_add",
                null,
                null,
                message,
                title,
                Game.getInstance().gameId.toString(),
                "issue",
                null,
                null,
            ),
            callback)
    }

    /**
     * Reply creation sends the topic id and title in the last two slots, so field order matters
     * when editing these positional arguments.
     */
    fun createReply(topicId: String, title: String, message: String, callback: (ReplyList?, Throwable?) -> Unit) {
        // Uses action "add" rather than "thread_add", and the response is typed as ReplyList
        // because it goes through the reply interactor.
        replyInteractor.execute(
            "CREATE_REPLY",
            ForumListRequest(
                HTTPClient.getInstance().user,
                HTTPClient.getInstance().session,
                "add",
                null,
                null,
                message,
                null,
                null,
                null,
                topicId,
                title
            ),
            callback)
    }

}
