/*
 * Holds forum request parameters as optional strings that all default to null, so a caller sets
 * only the fields a given request needs.
 */
package com.syvavex.base.data.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class ForumListRequest(
    val usr: String? = null,
    val sid: String? = null,
    @SerializedName("do")
    val `do`: String? = null,
    val id: String? = null,
    val skip: String? = null,
    val message: String? = null,
    val topic: String? = null,
    val forum: String? = null,
    val action: String? = null,
    val thread: String? = null,
    val Subject: String? = null,
) : Serializable
