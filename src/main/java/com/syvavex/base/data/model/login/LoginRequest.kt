/*
 * A plain class, so it gets no generated equals or copy; nine mutable fields start null and may be
 * set later, while five immutable strings are required at construction.
 */
package com.syvavex.base.data.model.login

class LoginRequest(

        var usr : String? = null,
        var sid: String? = null,
        var password: String? = null,
        var fbtoken: String? = null,
        var twittertoken: String? = null,
        var twittersecret: String? = null,
        var googletokenid: String? = null,
        var firebasetoken: String? = null,
        var uuid: String? = null,

        val `do`: String,
        val game_id: String,
        val app: String,
        val lang: String,
        val udid: String

)
