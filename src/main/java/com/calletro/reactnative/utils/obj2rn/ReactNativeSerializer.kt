package com.calletro.reactnative.utils.obj2rn

import com.calletro.util.serialization.SerializationUtils

/**
 * RN serialization through Gson: objects, maps and JSON trees become WritableMaps, collections
 * become WritableArrays.
 */
object ReactNativeSerializer {

    /**
     * @param o any object, collection, map or Gson JSON tree
     * @return the RN value; null, strings, numbers and booleans cross the bridge as they are
     */
    @JvmStatic
    fun toRN(o: Any?): Any? {
        // The writer takes values only inside an array or object, so scalars are not written.
        if (o == null || o is String || o is Number || o is Boolean) {
            return o
        }
        // A fresh writer per call, so nothing carries over between conversions.
        val writer = ReactNativeWriter()
        // Passing o.javaClass makes Gson use the runtime type, so subclass fields are written.
        SerializationUtils.getGson().toJson(o, o.javaClass, writer)
        return writer.get()
    }
}
