package com.calletro.debugging.network

import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * Debug network interceptors set at run time; each client built afterwards gets them.
 */
object DynamicInterceptors {
    @JvmStatic
    val interceptors: MutableList<Interceptor> = java.util.concurrent.CopyOnWriteArrayList()

    @JvmStatic
    fun addDynamicInterceptors(builder: OkHttpClient.Builder) {
        // Network interceptors: each one sees every request as sent, redirects included. Clients
        // built before an interceptor is added never get it.
        interceptors.forEach { builder.addNetworkInterceptor(it) }
    }
}
