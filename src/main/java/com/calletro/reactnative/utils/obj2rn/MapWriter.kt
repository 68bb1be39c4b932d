/*
 * Builds one React Native WritableMap in two steps: name() stores a key, and the next put or
 * putNull uses it as that entry's key.
 */
package com.calletro.reactnative.utils.obj2rn

import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap

class MapWriter : ReactNativeWriter.IWriter {

    val map: WritableMap = WritableNativeMap()

    /**
     * Holds the key between name() and its value; null means no key is waiting.
     */
    var pendingName: String? = null

    fun takePendingName(): String {
        // A put with no preceding name() fails here, and clearing the field lets the next entry
        // start fresh.
        val name = pendingName!!
        pendingName = null
        return name
    }

    override fun get(): Any {
        if (pendingName != null) {
            throw IllegalStateException("Map object is not closed")
        }
        return map
    }

    override fun name(name: String) {
        if (pendingName != null) {
            throw IllegalStateException("Another name is pending")
        }
        pendingName = name
    }

    override fun put(value: String) {
        map.putString(takePendingName(), value)
    }

    override fun put(value: Double) {
        map.putDouble(takePendingName(), value)
    }

    override fun put(value: Int) {
        map.putInt(takePendingName(), value)
    }

    override fun put(value: Boolean) {
        map.putBoolean(takePendingName(), value)
    }

    override fun put(value: WritableMap) {
        map.putMap(takePendingName(), value)
    }

    override fun put(value: WritableArray) {
        map.putArray(takePendingName(), value)
    }

    override fun putNull() {
        map.putNull(takePendingName())
    }

}
