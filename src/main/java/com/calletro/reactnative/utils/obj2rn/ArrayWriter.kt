/*
 * Collects values into one React Native WritableArray, appending each put in call order.
 * ReactNativeWriter pushes one on beginArray and passes the finished array to its parent or result
 * on endArray.
 */
package com.calletro.reactnative.utils.obj2rn

import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray

class ArrayWriter : ReactNativeWriter.IWriter {

    val array: WritableArray = WritableNativeArray()

    override fun put(value: String) {
        array.pushString(value)
    }

    override fun put(value: Double) {
        array.pushDouble(value)
    }

    override fun put(value: Int) {
        array.pushInt(value)
    }

    override fun put(value: Boolean) {
        array.pushBoolean(value)
    }

    override fun put(value: WritableMap) {
        array.pushMap(value)
    }

    override fun put(value: WritableArray) {
        array.pushArray(value)
    }

    override fun get(): Any = array

    /**
     * Array elements have no keys, so any attempt to name one fails at once.
     */
    override fun name(name: String) {
        throw IllegalStateException("Cant put name to array")
    }

    override fun putNull() {
        array.pushNull()
    }
}
