/*
 * Checks conversions in both directions between Gson JSON trees, Kotlin objects and React Native
 * readable or writable containers, and what the streaming ReactNativeWriter refuses. One fixture
 * is used both ways: the json string, its expected HashMap form and the Item model. Converted JSON
 * must equal plain, and hand-built RN containers must turn back into the same JSON and an equal
 * Item. Numbers leave RN as doubles, so plain holds 1.0 and the object map holds 3.0 and 7.0.
 */
package com.calletro.reactnative.utils.obj2rn

import com.calletro.reactnative.utils.ContainersUtil
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.google.gson.JsonParser
import eventbus.TypeConverter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.util.TreeMap

@RunWith(RobolectricTestRunner::class)
class ReactNativeConvertersTest {

    /**
     * Int, Long, nullable Boolean, list and map fields, so the deserializer must narrow RN numbers
     * back to each declared type.
     */
    data class Item(
        val id: String, val count: Int, val live: Boolean, val paid: Boolean?,
        val tags: List<String>, val extra: Map<String, Any?>, val size: Long
    )

    private val item = Item("a", 3, true, null, listOf("t1", "t2"), mapOf("k" to false), 7L)

    private val json = """{"s":"x","n":1.5,"b":true,"z":null,"o":{"a":[1,false,null,"y",{"k":"v"},[]]}}"""

    /**
     * Mirrors json with every number as a Double and nested containers as HashMap and ArrayList,
     * as toHashMap returns them.
     */
    private val plain = hashMapOf(
        "s" to "x", "n" to 1.5, "b" to true, "z" to null,
        "o" to hashMapOf("a" to arrayListOf(1.0, false, null, "y", hashMapOf("k" to "v"), arrayListOf<Any?>()))
    )

    @Test
    fun jsonTreeBecomesReactNativeMapsAndArrays() {
        val tree = JsonParser.parseString(json)
        // As the event bus hands a JSON payload to React Native subscribers
        val viaBus = TypeConverter(tree).toNativeValue() as ReadableMap
        // A JSON boolean stays a Boolean type rather than becoming a number.
        assertEquals(ReadableType.Boolean, viaBus.getType("b"))
        assertEquals(plain, viaBus.toHashMap())
        assertEquals(plain, (ReactNativeSerializer.toRN(tree) as ReadableMap).toHashMap())
        // A top-level JSON array converts as well, and its inner 2 comes back as 2.0.
        val array = ReactNativeSerializer.toRN(JsonParser.parseString("[true,[2]]")) as ReadableArray
        assertEquals(arrayListOf(true, arrayListOf(2.0)), array.toArrayList())
    }

    @Test
    fun objectBecomesReactNativeMap() {
        // Kotlin properties become keys, and Int and Long values both come back as doubles.
        val map = ReactNativeSerializer.toRN(item) as ReadableMap
        assertEquals(
            hashMapOf(
                "id" to "a", "count" to 3.0, "live" to true, "paid" to null,
                "tags" to arrayListOf("t1", "t2"), "extra" to hashMapOf("k" to false), "size" to 7.0
            ),
            map.toHashMap()
        )
        // As the analytics agent builds its event
        val event = ContainersUtil.toRN(mapOf("event" to "play", "data" to TreeMap(mapOf("id" to "1"))))
        assertEquals(hashMapOf("event" to "play", "data" to hashMapOf("id" to "1")), (event as ReadableMap).toHashMap())
        // A long past the int range, such as a millisecond timestamp, keeps its value
        val longs = ReactNativeWriter().apply { beginArray(); value(1700000000123L); endArray() }.get() as ReadableArray
        assertEquals(1700000000123.0, longs.getDouble(0), 0.0)
        // Scalars cross the bridge as they are
        assertEquals("x", ReactNativeSerializer.toRN("x"))
        assertNull(ReactNativeSerializer.toRN(null))
    }

    @Test
    fun reactNativeValuesBecomeJsonAndModels() {
        // The RN form of the array inside json.o.a, with the int 1 that JSON writes as 1.
        val array = WritableNativeArray().apply {
            pushInt(1); pushBoolean(false); pushNull(); pushString("y")
            pushMap(WritableNativeMap().apply { putString("k", "v") }); pushArray(WritableNativeArray())
        }
        val map = WritableNativeMap().apply {
            putString("s", "x"); putDouble("n", 1.5); putBoolean("b", true); putNull("z")
            putMap("o", WritableNativeMap().apply { putArray("a", array) })
        }
        assertEquals(JsonParser.parseString(json), ReactNativeDeserializer.mapToJson(map))
        assertEquals(JsonParser.parseString("""[1,false,null,"y",{"k":"v"},[]]"""), ReactNativeDeserializer.arrayToJson(array))

        val tags = WritableNativeArray().apply { pushString("t1"); pushString("t2") }
        val rnItem = WritableNativeMap().apply {
            putString("id", "a"); putInt("count", 3); putBoolean("live", true); putNull("paid")
            putArray("tags", tags); putMap("extra", WritableNativeMap().apply { putBoolean("k", false) })
            putDouble("size", 7.0)
        }
        // count and size are narrowed back to Int and Long, and the null paid stays null.
        assertEquals(item, ReactNativeDeserializer.fromRN<Item>(rnItem))
        assertArrayEquals(arrayOf("t1", "t2"), ReactNativeDeserializer.fromRN(tags, Array<String>::class.java))
        assertEquals("s", ReactNativeDeserializer.fromRN("s", String::class.java))
        assertEquals(listOf(7L, 1.5, true), listOf(ReactNativeDeserializer.fromRN<Long>(7L),
            ReactNativeDeserializer.fromRN<Double>(1.5), ReactNativeDeserializer.fromRN<Boolean>(true)))
        assertNull(ReactNativeDeserializer.fromRN(null, Item::class.java))
        // A plain number cannot become an Item, so the deserializer throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { ReactNativeDeserializer.fromRN(5, Item::class.java) }
    }

    private fun refused(expected: Class<out Throwable>, steps: ReactNativeWriter.() -> Unit) {
        // Only the named exception type passes, so each case below pins what the writer throws.
        assertThrows(expected) { ReactNativeWriter().steps() }
    }

    @Test
    fun writerRefusesNaNUnbalancedContainersAndNamelessValues() {
        // NaN and infinities have no JSON form and are refused as arguments.
        refused(IllegalArgumentException::class.java) { beginArray(); value(Double.NaN) }
        refused(IllegalArgumentException::class.java) { beginArray(); value(Double.NEGATIVE_INFINITY) }
        // Closing with the other bracket, or closing with nothing open, is a state error.
        refused(IllegalStateException::class.java) { beginArray(); endObject() }
        refused(IllegalStateException::class.java) { endArray() }
        // get() while an object is still open is refused, as is close() with an array still open,
        // which throws IOException.
        refused(IllegalStateException::class.java) { beginObject(); get() }
        refused(IOException::class.java) { beginArray(); close() }
        // A name left without a value, a value given no name, two names in a row, and a name
        // inside an array are all refused.
        refused(IllegalStateException::class.java) { beginObject(); name("a"); endObject() }
        refused(NullPointerException::class.java) { beginObject(); value("x") }
        refused(IllegalStateException::class.java) { beginObject(); name("a"); name("b") }
        refused(IllegalStateException::class.java) { beginArray(); name("a") }
    }
}
