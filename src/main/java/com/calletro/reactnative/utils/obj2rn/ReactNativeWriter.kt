/*
 * Takes Gson's streaming JsonWriter calls and builds WritableMap and WritableArray trees instead
 * of JSON text. Each beginObject or beginArray pushes a MapWriter or ArrayWriter onto a stack, and
 * names and values go to the top one. Each end call pops the top writer and puts it into the new
 * top, or stores it as the result when the stack empties.
 */
package com.calletro.reactnative.utils.obj2rn

import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.google.gson.stream.JsonWriter

import java.io.IOException
import java.io.Writer
import java.util.Stack

/**
 * Adapt GSON serialization into WritableArrays, WritableMaps and so on
 */
class ReactNativeWriter : BooleanJsonWriter(discardWriter) {

    /**
     * Simple internal methods adaptation
     */
    interface IWriter {
        fun get(): Any

        fun put(value: String)

        fun name(name: String)

        fun put(value: Double)

        fun put(value: Int)

        fun put(value: Boolean)

        fun put(value: WritableMap)

        fun put(value: WritableArray)

        fun putNull()
    }

    companion object {

        /**
         * Every method throws AssertionError, so any output reaching the underlying Writer would
         * fail loudly; flush and close are overridden here so they never reach it.
         */
        @JvmField val discardWriter: Writer = object : Writer() {
            override fun close() {
                throw AssertionError()
            }

            override fun flush() {
                throw AssertionError()
            }

            override fun write(buffer: CharArray, offset: Int, length: Int) {
                throw AssertionError()
            }
        }
    }

    /** The JSON value that was written.  */
    var result: Any? = null
        private set

    /**
     * Holds one writer per open array or object, innermost on top. A name() given before a nested
     * begin stays pending in the parent MapWriter until the child ends and is put into it.
     */
    val stack: Stack<IWriter> = Stack()

    override fun close() {
        if (!stack.isEmpty()) {
            throw IOException("Incomplete serialization")
        }
    }

    override fun endArray(): JsonWriter {
        check(stack.isNotEmpty())
        val top = stack.pop()
        // A mismatched end, such as endArray while an object is innermost, fails here.
        if (top !is ArrayWriter) {
            throw IllegalStateException()
        }
        // For example, name("a"), beginArray, value(1.0), endArray puts [1.0] under key "a" in the
        // enclosing map.
        if (stack.isNotEmpty()) {
            currentWriter().put(top.get() as WritableArray)
        } else {
            result = top.get()
        }
        return this
    }

    override fun endObject(): JsonWriter {
        check(stack.isNotEmpty())
        val top = stack.pop()
        if (top !is MapWriter) {
            throw IllegalStateException()
        }
        if (stack.isNotEmpty()) {
            currentWriter().put(top.get() as WritableMap)
        } else {
            result = top.get()
        }
        return this
    }

    /**
     * Returns the serialized result.
     * Should be called only when the stack is totally complete
     */
    fun get(): Any? {
        if (stack.isNotEmpty()) {
            throw IllegalStateException("Expected empty stack but was ${stack.size}")
        }
        return result
    }

    override fun name(name: String): JsonWriter {
        check(stack.isNotEmpty())
        currentWriter().name(name)
        return this
    }

    override fun value(value: String?): JsonWriter {
        return if (value == null) {
            nullValue()
        } else {
            currentWriter().put(value)
            this
        }
    }

    override fun value(value: Boolean?): JsonWriter {
        if (value == null) {
            return nullValue()
        }
        currentWriter().put(value)
        return this
    }


    override fun value(value: Double): JsonWriter {
        if (value.isNaN() || value.isInfinite()) {
            throw IllegalArgumentException(
                "RN forbids NaN and infinities: $value"
            )
        }
        currentWriter().put(value)
        return this
    }

    override fun value(value: Long): JsonWriter {
        // RN numbers are doubles, so a long such as a millisecond timestamp goes as one, exact up
        // to 2^53.
        currentWriter().put(value.toDouble())
        return this
    }

    override fun value(value: Number?): JsonWriter {
        // Every Number, Integer included, is widened to a Double and passes the NaN and infinity
        // check above.
        return if (value == null) nullValue() else value(value.toDouble())
    }

    fun currentWriter(): IWriter {
        // With an empty stack this throws NoSuchElementException, so a bare top-level value is
        // rejected; only an array or object can become the result.
        return stack.last()
    }

    @Throws(IOException::class)
    override fun beginArray(): JsonWriter {
        stack.push(ArrayWriter())
        return this
    }

    @Throws(IOException::class)
    override fun beginObject(): JsonWriter {
        stack.push(MapWriter())
        return this
    }

    override fun flush() {
        //do nothing
    }

    @Throws(IOException::class)
    override fun nullValue(): JsonWriter {
        currentWriter().putNull()
        return this
    }
}
