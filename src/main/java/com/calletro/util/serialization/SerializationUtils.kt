/*
 * Keeps one Gson for the whole app; getGson hands it out and fromJson uses it.
 */
package com.calletro.util.serialization

import com.google.gson.Gson

/**
 * The app's shared Gson instance.
 */
object SerializationUtils {

    private val sharedGson = Gson()

    @JvmStatic
    fun getGson(): Gson = sharedGson

    @JvmStatic
    fun <T> fromJson(json: String, classOfT: Class<T>): T = sharedGson.fromJson(json, classOfT)
}
