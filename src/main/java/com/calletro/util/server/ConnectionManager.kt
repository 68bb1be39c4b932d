package com.calletro.util.server

import com.calletro.util.exception.APException
import okhttp3.Headers
import okhttp3.Request
import java.io.IOException
import java.net.HttpURLConnection

/**
 * Holds the app's HTTP clients (handed in once by ComponentProvider) and makes plain GET requests
 * through the general client.
 */
object ConnectionManager {
    /**
     * Reading either field before init throws UninitializedPropertyAccessException.
     */
    lateinit var calletro2Client: OkHttpWrapper
    lateinit var generalHttpClient: GeneralOkHttpWrapper

    @JvmStatic
    fun init(calletro2Client: OkHttpWrapper, generalHttpClient: GeneralOkHttpWrapper) {
        this.calletro2Client = calletro2Client
        this.generalHttpClient = generalHttpClient
    }

    /**
     * GET with the given extra headers. A failed request or a status other than 2xx or 304 throws
     * APConnectionException.
     */
    @JvmStatic
    fun doGetFullResponse(url: String, headers: Map<String, String>?): FullResponse {
        val request = Request.Builder().url(url).headers(Headers.of(headers ?: emptyMap())).build()
        try {
            // use closes the response, also when throwing, so the body has to be read inside the
            // block.
            generalHttpClient.client.newCall(request).execute().use { response ->
                if (!response.isSuccessful && response.code() != HttpURLConnection.HTTP_NOT_MODIFIED) {
                    throw APException.APConnectionException("GET $url answered ${response.code()}")
                }
                // A 304 response may have no body, so body can be null; callers tell that case
                // apart by isNonModified.
                return FullResponse(response.code(), response.body()?.string(), response.headers())
            }
        } catch (e: IOException) {
            // Only IO failures are wrapped here; the status exception above is not an IOException,
            // so it passes through as thrown.
            throw APException.APConnectionException("GET $url failed", e)
        }
    }
}
