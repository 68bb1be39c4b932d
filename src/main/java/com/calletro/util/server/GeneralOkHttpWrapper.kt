package com.calletro.util.server

import okhttp3.OkHttpClient

/**
 * Holds the general client, which sends requests unsigned.
 */
class GeneralOkHttpWrapper(val client: OkHttpClient)
