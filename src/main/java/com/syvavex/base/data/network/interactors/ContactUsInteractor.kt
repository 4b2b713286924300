/*
 * Fetches and submits the contact form. One call fetches the form for the app's locale, and the
 * other posts a filled form as a multipart request with an optional log file. Each public method
 * stores its request in the inherited call field and then passes only the callback to the base
 * class enqueue, so the field must be set first. The private helpers wrap each value as a
 * text/plain part.
 */
package com.syvavex.base.data.network.interactors

import com.syvavex.base.BaseApplication
import com.syvavex.base.Game
import com.syvavex.base.R
import com.syvavex.base.data.model.contactUs.ContactUsRequest
import com.syvavex.base.data.model.contactUs.ContactUsResponse
import com.syvavex.base.data.network.ApiService
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class ContactUsInteractor(private val apiService: ApiService?) :
    BaseInteractor<ContactUsResponse>() {
    fun getContactUs(callback: (response: ContactUsResponse?, throwable: Throwable?) -> Unit) {
        // The locale resource is uppercased before sending, and Kotlin's uppercase() does not
        // depend on the device locale, so a value such as en becomes EN.
        call = apiService?.getContactUs("1", BaseApplication.instance.getString(R.string.locale).uppercase())
        super.enqueue(callback)
    }

    fun postSubmitContactUs(
        model: ContactUsRequest,
        callback: (response: ContactUsResponse?, throwable: Throwable?) -> Unit
    ) {
        // With no log file, null is passed in the last position instead of a file part.
        val log : MultipartBody.Part? = if (model.log != null) getMultipartBody(model.log!!) else null

        call = apiService?.postSubmitContactUs(
            createRequestBody("1"),
            createRequestBody(model.username),
            createRequestBody(model.session),
            createRequestBody(Game.getInstance().gameId.toString()),
            createRequestBody(model.issue),
            createRequestBody(model.name),
            createRequestBody(model.email),
            createRequestBody(model.category),
            createRequestBody(model.yourComments),
            createRequestBody(model.key),
            log
        )
        super.enqueue(callback)
    }

    private fun createRequestBody(param: String?): RequestBody {
        // A null field is sent as an empty text part rather than dropped.
        return RequestBody.create(MediaType.parse("text/plain"), param ?: "")
    }

    private fun createRequestBody(param: File): RequestBody {
        return RequestBody.create(MediaType.parse("text/plain"), param)
    }

    private fun getMultipartBody(file: File): MultipartBody.Part{
        // The file goes under form field log with file name game.log and media type text/plain,
        // whatever its actual content.
        return MultipartBody.Part.createFormData("log", "game.log", createRequestBody(file))
    }
}
