/*
 * Wraps a Retrofit Call that a subclass assigns to call before it invokes enqueue or execute, and
 * turns the outcome into a (body, error) pair.
 */
package com.syvavex.base.data.network.interactors

import java.io.IOException

import com.syvavex.base.data.network.error.NetworkException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

abstract class BaseInteractor<T> {

    /**
     * This is null until a subclass sets it, and each request replaces it, so unsubscribe()
     * cancels only the latest request.
     */
    protected var call: Call<T>? = null

    open fun enqueue(callback: (T?, Throwable?) -> Unit) {
        call?.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>?, response: Response<T>?) {
                // Success gives (body, null); a non-2xx or null response gives (null,
                // NetworkException) with the error body text and the HTTP code, or 0 when the
                // response is null.
                if (response != null && response.isSuccessful) {
                    callback(
                        response.body(),
                        null
                    )
                } else {
                    callback(
                        null,
                        NetworkException(response?.errorBody()?.string(), response?.code() ?: 0)
                    )
                }
            }

            override fun onFailure(call: Call<T>?, t: Throwable) {
                // Failures of a cancelled call are dropped, so after unsubscribe() the callback
                // does not fire for that failure.
                if (call == null || !call.isCanceled) {
                    callback(null, t)
                }
            }
        })
    }

    @Throws(IOException::class)
    open fun execute(): T? {
        // Returns null when no call is set or the response is not successful; I/O errors are
        // thrown as IOException.
        val response = call?.execute()
        return if (response != null && response.isSuccessful) {
            response.body()
        } else {
            null
        }
    }

    fun unsubscribe() {
        call?.cancel()
    }
}
