package com.calletro.reactnative.utils

import com.calletro.reactnative.utils.obj2rn.ReactNativeSerializer
import com.facebook.react.bridge.ReadableArray

object ContainersUtil {

    /**
     * Same conversion as [ReactNativeSerializer.toRN]: a map becomes a WritableMap.
     */
    @JvmStatic
    fun toRN(value: Any?): Any? = ReactNativeSerializer.toRN(value)
}

/**
 * The array's entries, each of which must be a string.
 */
fun ReadableArray.toList(): List<String> = toArrayList().map { it as String }
