/*
 * Sends HTTP requests to the server under BASE_URL. executeRequest makes a GET and returns the
 * body as text, and executePostRequest posts form fields and returns the raw HttpResponse. Both
 * build the query string with buildParams and run on Dispatchers.Default.
 */
package com.syvavex.base.ladder.data

import com.syvavex.base.BaseApplication
import com.google.firebase.perf.network.FirebasePerfHttpClient
import com.zenberel.utils.SharedHTTPClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.http.HttpResponse
import org.apache.http.client.entity.UrlEncodedFormEntity
import org.apache.http.client.methods.HttpPost
import org.apache.http.message.BasicNameValuePair
import java.net.URL

abstract class BaseNetwork : NetworkIface {
    companion object{
        /**
         * This is a getter, so BaseApplication.url is called again on every access rather than
         * once.
         */
        val BASE_URL get() = BaseApplication.url("https://www.boardplay-hub.example/cgi-bin/")
    }

    suspend fun executePostRequest(
        method: String, params: List<Pair<String, String>>,
        fields: List<BasicNameValuePair>? = null
    ): HttpResponse = withContext(CoroutineScope(Dispatchers.Default).coroutineContext) {
        val post = HttpPost(BASE_URL + method + buildParams(params))
        // A null field list becomes an empty form body, so the POST always carries an entity.
        val reqEntity = UrlEncodedFormEntity(fields ?: emptyList())

        with(post) {
            entity = reqEntity
            addHeader("content-type", "application/x-www-form-urlencoded")
        }

        FirebasePerfHttpClient.execute(SharedHTTPClient.getSharedClient(), post)
    }



    /**
     * The result always starts with "?json=1&", and keys and values are appended as given with no
     * encoding; for example [(a,1),(b,2)] gives "?json=1&a=1&b=2", and an empty list gives
     * "?json=1&".
     */
    fun buildParams(params: List<Pair<String, String>>): String {
        val sb = StringBuilder()
        sb.append("?")
        sb.append("json=" + 1 + "&")

        params.forEachIndexed { index, pair ->
            sb.append("${pair.first}=${pair.second}")
            if (index < params.size - 1) {
                sb.append("&")
            }
        }
        return sb.toString()
    }

    override suspend fun executeRequest(
        method: String,
        params: List<Pair<String, String>>?,
    ): String =withContext(CoroutineScope(Dispatchers.Default).coroutineContext) {
        val response = StringBuilder(BASE_URL).append(method)
            .append(buildParams(params ?: emptyList()))
            .toString()

        // Reads the whole response body as text, prints it to standard output and returns it.
        URL(response).readText().also { println(it) }
    }

}
