package com.calletro.debugging.network

import com.calletro.util.APLogger
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Network interceptor that logs each request that goes out and the answer that comes back.
 */
class NetworkRequestListener(private val tag: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        APLogger.debug(tag, "--> ${request.method()} ${request.url()}")
        // If proceed throws, no "<--" line is logged and the exception reaches the caller.
        val response = chain.proceed(request)
        // Only the code is read, so the body is left for the caller.
        APLogger.debug(tag, "<-- ${response.code()} ${request.url()}")
        return response
    }
}
