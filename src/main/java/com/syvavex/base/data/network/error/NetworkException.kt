package com.syvavex.base.data.network.error

/**
 * A non-2xx HTTP answer: the error body text as message and the HTTP status code.
 */
class NetworkException(message: String?, val code: Int) : Exception(message)
