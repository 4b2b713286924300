/*
 * Builds avatar image URLs from a user id and a size code and loads them through Picasso, either
 * as a blocking Bitmap fetch or directly into an ImageView. One lazily created instance is shared
 * through the companion object, and its uid is read once, at construction, from HTTPClient's
 * current user info.
 */
package com.syvavex.base.tournament

import android.graphics.Bitmap
import android.widget.ImageView
import com.syvavex.base.BaseApplication
import com.syvavex.base.httpserver.HTTPClient
import com.squareup.picasso.Picasso

/**
 * Shared through instance; downloadImageToTheView synchronizes on that one object, while the
 * blocking fetch in downloadImage takes no lock.
 */
class AvatarsLoader {

    val uid: String?

    suspend fun downloadImage(uid: String?, size: String?): Bitmap? {
        // Both arguments are interpolated as given, so a null uid or size becomes the literal text
        // null in the query.
        val imgUrl = "$AVATAR_URL?size=$size&uid=$uid"
        // Picasso's get() runs synchronously and throws if the load fails; being a suspend
        // function does not move this work off the caller's thread.
        return Picasso.get().load(imgUrl).get()
    }

    @Synchronized
    fun downloadImageToTheView(uid: String?, view: ImageView?, callback: (() -> Unit)? = null) {
        val imgUrl = "$AVATAR_URL?size=$LARGE_SIZE&uid=" + uid

        view?.let {
            Picasso.get().load(imgUrl).into(it)
            // Invoked as soon as the load is queued, not once the image is displayed, and skipped
            // entirely when view is null.
            callback?.invoke()
        }

    }

    companion object {
        /**
         * A getter, so BaseApplication.url is applied again on every access.
         */
        private val AVATAR_URL get() = BaseApplication.url("https://www.avatar-host.example/cgi-bin/get_avatar.plx")
        private const val LARGE_SIZE = "6"

        @get:JvmName("instanceValue")
        val instance: AvatarsLoader by lazy { AvatarsLoader() }

        fun getInstance() = instance
    }

    init {
        uid = HTTPClient.instance.currentUserInfo?.uid
    }
}
