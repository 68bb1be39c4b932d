package com.calletro.util.server

import okhttp3.OkHttpClient

/**
 * Holds the signing API client (adds the signed `api[...]` parameters to every request).
 */
class OkHttpWrapper(val client: OkHttpClient)
