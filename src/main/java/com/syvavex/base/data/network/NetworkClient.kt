package com.syvavex.base.data.network

import com.google.gson.GsonBuilder
import com.syvavex.base.BaseApplication
import com.zenberel.utils.Log
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Process-wide holder for the Retrofit service. getApi() returns null until create() has been
 * called.
 */
class NetworkClient {

    private var service: ApiService? = null

    companion object {
        /**
         * Retrofit requires a base URL ending in "/"; without it the relative paths would replace
         * "cgi-bin".
         */
        const val BASE_URL = "https://www.syvavex.com/cgi-bin/"

        /**
         * The lazy delegate builds one instance on first access, with thread-safe initialisation.
         */
        @get:JvmName("instanceValue")
        val instance: NetworkClient by lazy {
            NetworkClient()
        }

        fun getInstance() = instance
    }

    /**
     * Each call builds a new client and replaces the service; a caller still holding the old
     * reference keeps the old client.
     */
    fun create(){
        val interceptor = HttpLoggingInterceptor()
        // Request URLs carry passwords and session ids, so bodies are only logged when logging is enabled
        interceptor.level = if (Log.LOG_ENABLED) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE

        // Lenient parsing accepts malformed JSON that the strict parser would reject.
        val gson = GsonBuilder()
            .setLenient()
            .create()
        val client = OkHttpClient.Builder()
            .addInterceptor(interceptor)
            .build()
        val retrofit = Retrofit.Builder()
            .baseUrl(BaseApplication.url(BASE_URL))
            .client(client)
            // answers on the main thread, as Retrofit does on a device, also where it runs on a plain JVM
            .callbackExecutor { android.os.Handler(android.os.Looper.getMainLooper()).post(it) }
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
        service = retrofit.create(ApiService::class.java)
    }

    @get:JvmName("api")
    val api: ApiService get() = service!!

    fun getApi(): ApiService? {
        return service
    }
}
