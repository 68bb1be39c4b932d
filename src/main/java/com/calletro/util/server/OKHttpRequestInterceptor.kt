/*
 * An OkHttp interceptor that rewrites each request's query before the request goes on down the
 * chain.
 */
package com.calletro.util.server

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Replaces the query of each request with its params signed by the request signer.
 */
class OKHttpRequestInterceptor : Interceptor {
    /**
     * This must be set before the first request passes through, or intercept throws
     * UninitializedPropertyAccessException.
     */
    lateinit var requestSigner: RequestSigner

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url()
        // A parameter without a value becomes an empty string, and a repeated name keeps only its
        // first value.
        val params = url.queryParameterNames().associateWith { url.queryParameter(it) ?: "" }
        val signedUrl = url.newBuilder().query(null)
        requestSigner.signParams(url.encodedPath(), params).forEach { (key, value) ->
            signedUrl.addQueryParameter(key, value)
        }
        return chain.proceed(request.newBuilder().url(signedUrl.build()).build())
    }
}
