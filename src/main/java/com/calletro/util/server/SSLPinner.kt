package com.calletro.util.server

import okhttp3.OkHttpClient

/**
 * Certificate pinning for the clients. The app ships no pins, so the builder is left as it is.
 */
object SSLPinner {
    /**
     * Callers may pass every client builder through here; nothing is changed.
     */
    @JvmStatic
    fun apply(builder: OkHttpClient.Builder) {
    }
}
