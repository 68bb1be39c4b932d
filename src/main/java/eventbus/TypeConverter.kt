/*
 * Converts one value between three forms: React Native ReadableMap or ReadableArray, Gson
 * JsonElement trees, and plain objects mapped by Gson. convert chooses the path by the requested
 * target class, and convertTo chooses it by the value's own class. Plain objects pass through a
 * JSON tree that is built once and cached. Objects decoded from JSON are cached per target class,
 * so repeated requests for one class return the same instance. Each of the four conversion methods
 * returns null for a null value.
 */
package eventbus

import android.util.Log
import com.calletro.reactnative.utils.obj2rn.ReactNativeDeserializer
import com.calletro.reactnative.utils.obj2rn.ReactNativeSerializer
import com.calletro.reactnative.utils.obj2rn.ReactNativeWriter
import com.calletro.util.serialization.SerializationUtils
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement

open class TypeConverter<T>(val value: T)
{
    /**
     * Built at most once, under this instance's monitor. value never changes, so the cache cannot
     * go stale.
     */
    private var cachedJson: JsonElement? = null
    /**
     * Keyed by target class only; every JSON element decoded here comes from value.
     */
    private val converted = mutableMapOf<Class<*>, Any>()

    fun toJsonElement(): JsonElement? {
        return when (value) {
            null -> null
            else -> {
                when {
                    // JSON values are returned unchanged, readable maps and arrays are translated,
                    // and any other object is serialized by Gson.
                    isJsonType(value.javaClass) -> value as JsonElement

                    value is ReadableMap -> ReactNativeDeserializer.mapToJson(value)
                    value is ReadableArray -> ReactNativeDeserializer.arrayToJson(value)

                    else -> toJsonTree(value)
                }
            }
        }
    }

    fun toNativeValue(): Any? {
        return when (value) {
            null -> { null }
            else -> {
                when {
                    // Values already in React Native form are returned unchanged. JSON is streamed
                    // into a ReactNativeWriter, and other objects go through
                    // ReactNativeSerializer.
                    isReactNativeType(value.javaClass) -> value

                    isJsonType(value.javaClass) -> toReactNative(value as JsonElement)

                    else -> toRN(value)
                }
            }
        }
    }

    fun <R : Any> convert(targetType: Class<R>): R?
    {
        return when (value) {
            null -> { null }
            else -> {
                when {
                    // Example: requesting a ReadableMap while value is a JsonObject takes
                    // toNativeValue and then toReactNative.
                    isReactNativeType(targetType) -> toNativeValue() as R
                    isJsonType(targetType) -> toJsonElement() as R
                    else -> convertTo(targetType)
                }
            }
        }
    }

    fun <R> convertTo(c: Class<R>): R?
    {
        return when (value) {
            null -> null
            else -> {
                when {
                    // The cast makes no copy. Example: a Foo value asked for an unrelated Bar
                    // takes the last branch, which builds Foo's JSON tree and decodes it as Bar.
                    c.isAssignableFrom(value.javaClass) -> c.cast(value)
                    isJsonType(value.javaClass) -> this.fromJson(value as JsonElement, c)
                    isReactNativeType(value.javaClass) -> ReactNativeDeserializer.fromRN(value, c)
                    else -> convertViaJson(value, c)
                }
            }
        }
    }

    private fun <R> convertViaJson(o: Any, c: Class<R>): R?
    {
        // Logged on every call, even when fromJson then returns a cached result.
        Log.w("TypeConverter",
              "Event Java type was changed from ${o.javaClass.canonicalName} to ${c.canonicalName}")

        val json = toJsonTree(o)
        return fromJson(json, c)
    }

    private fun toJsonTree(o: Any): JsonElement {
        synchronized(this) {
            // The o argument is ignored once cached; each caller passes value, so one tree serves
            // them all.
            if (cachedJson != null) {
                return cachedJson!!
            } else {
                val eventType = o.javaClass
                // Serializing by runtime class includes fields declared in subclasses.
                val je = gson.toJsonTree(o, eventType)
                cachedJson = je
                return je
            }
        }
    }

    private fun <R> fromJson(element: JsonElement, c: Class<R>): R {
        // Locks the map, separate from the monitor that guards cachedJson.
        synchronized(converted)
        {
            val cached = converted[c]
            if (cached != null) {
                return cached as R
            } else {
                return gson.fromJson(element, c).apply { converted.put(c, this as Any) }
            }
        }
    }

    private fun toReactNative(element: JsonElement): Any {
        val writer = ReactNativeWriter()
        // The React Native output uses this serializer, not the companion gson.
        val gson = SerializationUtils.getGson()
        gson.toJson(element, writer)
        return writer.get()!!
    }

    private fun toRN(o: T): Any {
        return ReactNativeSerializer.toRN(o)!!
    }

    companion object
    {
        // Default Gson settings, used for both building and decoding object trees.
        private val gson = GsonBuilder().create()

        fun<C> isJsonType(cls: Class<C>): Boolean {
            // Any subclass counts, such as JsonObject or JsonArray.
            return JsonElement::class.java.isAssignableFrom(cls)
        }

        fun<C> isReactNativeType(cls: Class<C>): Boolean {
            // Any implementation of either interface counts.
            return ReadableMap::class.java.isAssignableFrom(cls) || ReadableArray::class.java.isAssignableFrom(cls)
        }
    }
}
