/*
 * Uploads a bitmap as a multipart JPEG, with the user, session and action as text parts, and
 * reports the server's answer code.
 */
package com.syvavex.base.data.network.interactors

import android.graphics.Bitmap
import com.syvavex.base.data.network.ApiService
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.misc.extensions.convertBitmapToFile
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class UploadImageInteractor(private val apiService: ApiService?) : BaseInteractor<Any>() {

    /**
     * Posts bmp as a JPEG file part named partName with the api action; the callback gets the
     * server's answer code.
     */
    fun uploadImage(action: String, partName: String, bmp: Bitmap?, callback: (Int?, Throwable?) -> Unit) {
        // The file is named after the part, so a part named avafile gives avafile.jpg.
        val file = bmp.convertBitmapToFile("$partName.jpg")
        val part = MultipartBody.Part.createFormData(partName, file.name, RequestBody.create(MediaType.parse("image/jpeg"), file))
        call = apiService?.uploadImage(part, text(HTTPClient.instance.user), text(HTTPClient.instance.session), text(action))
        // An answer that is a map with a numeric code gives that code as an Int, so a code of 0.0
        // read from JSON becomes 0. Any other answer shape gives null.
        super.enqueue { result, error -> callback(((result as? Map<*, *>)?.get("code") as? Number)?.toInt(), error) }
    }

    /**
     * A null value is sent as an empty text part.
     */
    private fun text(value: String?): RequestBody = RequestBody.create(MediaType.parse("text/plain"), value ?: "")
}
