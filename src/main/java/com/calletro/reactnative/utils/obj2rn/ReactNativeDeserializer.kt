package com.calletro.reactnative.utils.obj2rn

import com.calletro.util.serialization.SerializationUtils
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableMapKeySetIterator
import com.facebook.react.bridge.ReadableType
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject

/**
 * RN deserialization through adapter of Gson
 */
object ReactNativeDeserializer {
    /**
     * Adapt ReadableArray to JsonArray
     */
    @JvmStatic
    fun arrayToJson(array: ReadableArray?): JsonArray? {
        // A null input gives a null result rather than an empty array, so callers see the
        // difference.
        if (array == null) {
            return null
        }
        val jsonArray = JsonArray()
        val size = array.size()
        for (i in 0 until size) {
            when (array.getType(i)) {
                ReadableType.Null -> jsonArray.add(JsonNull.INSTANCE)
                ReadableType.Boolean -> jsonArray.add(array.getBoolean(i))
                // Every RN number is read as a double, so 3 becomes 3.0; Gson narrows it back when
                // the target field is integral.
                ReadableType.Number -> jsonArray.add(array.getDouble(i))
                ReadableType.String -> jsonArray.add(array.getString(i))
                // Nested maps and arrays recurse, so depth is bounded only by the input.
                ReadableType.Map -> jsonArray.add(mapToJson(array.getMap(i)))
                ReadableType.Array -> jsonArray.add(arrayToJson(array.getArray(i)))
            }
        }
        return jsonArray
    }

    /**
     * Adapt ReadableArray to a Json tree and parse it with Gson
     */
    @JvmStatic
    fun <T> deserializeArray(obj: ReadableArray, classOfT: Class<T>): T {
        val array = arrayToJson(obj)
        return SerializationUtils.getGson().fromJson(array, classOfT)
    }

    /**
     * Adapt ReadableMap to a Json tree and parse it with Gson
     */
    @JvmStatic
    fun <T> deserializeMap(obj: ReadableMap, classOfT: Class<T>): T {
        val jsonObject = mapToJson(obj)
        return SerializationUtils.getGson().fromJson(jsonObject, classOfT)
    }

    /**
     * Adapt ReadableMap/ReadableArray to a Json tree and parse it with Gson
     *
     * @param o partially parsed object
     * @return object model
     */
    @JvmStatic
    inline fun <reified T> fromRN(o: Any?): T? {
        // Reified T lets Kotlin callers omit the Class argument; the class passed is T's Java
        // class.
        return fromRN(o, T::class.java)
    }

    /**
     * Adapt ReadableMap to JsonObject
     */
    @JvmStatic
    fun mapToJson(map: ReadableMap?): JsonObject? {
        if (map == null) {
            return null
        }
        val jsonObject = JsonObject()
        // Keys follow the map's iterator order, which JSON objects do not promise to keep.
        val iterator = map.keySetIterator()
        while (iterator.hasNextKey()) {
            val key = iterator.nextKey()
            when (map.getType(key)) {
                ReadableType.Null -> jsonObject.add(key, JsonNull.INSTANCE)
                ReadableType.Boolean -> jsonObject.addProperty(key, map.getBoolean(key))
                // As in arrays, numbers become doubles before Gson sees them.
                ReadableType.Number -> jsonObject.addProperty(key, map.getDouble(key))
                ReadableType.String -> jsonObject.addProperty(key, map.getString(key))
                ReadableType.Map -> jsonObject.add(key, mapToJson(map.getMap(key)))
                ReadableType.Array -> jsonObject.add(key, arrayToJson(map.getArray(key)))
            }
        }
        return jsonObject
    }

    /**
     * Adapt ReadableMap/ReadableArray to a Json tree and parse it with Gson,
     * T is expected type
     *
     * @param o partially parsed object
     * @return object model
     */
    @JvmStatic
    fun <T> fromRN(o: Any?, classOfT: Class<T>): T? {
        // Null input gives null for any requested type.
        if (o == null) {
            return null
        }

        //decide what exactly is o
        if (classOfT == String::class.java) {
            // Scalar targets are cast without conversion, so the value must already have that
            // runtime class; a Double passed for Int fails only where the result is used.
            return o as T
        } else if (classOfT == Int::class.javaObjectType) {
            return o as T
        } else if (classOfT == Long::class.javaObjectType) {
            return o as T
        } else if (classOfT == Double::class.javaObjectType) {
            return o as T
        } else if (classOfT == Float::class.javaObjectType) {
            return o as T
        } else if (classOfT == Boolean::class.javaObjectType) {
            return o as T
        }
        // Only RN arrays and maps go through Gson; any other value with a non-scalar target
        // throws.
        return when (o) {
            is ReadableArray -> deserializeArray(o, classOfT)
            is ReadableMap -> deserializeMap(o, classOfT)
            else -> throw IllegalArgumentException(
                "Unsupported type " + o.javaClass.name
            )
        }
    }
}
