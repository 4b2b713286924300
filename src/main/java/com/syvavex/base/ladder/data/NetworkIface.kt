/*
 * Runs a named server request with optional key-value parameters and returns the response text.
 */
package com.syvavex.base.ladder.data

interface NetworkIface {
    suspend fun executeRequest(method: String, params: List<Pair<String, String>>?): String
}
