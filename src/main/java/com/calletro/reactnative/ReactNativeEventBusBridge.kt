/*
 * Links JavaScript to the shared EventBus in both directions. postEvent turns a JS map with type,
 * source and data into an Event and publishes it. subscribe and unsubscribe pass subscription IDs
 * to EventBus.reactNativeRegistry, giving this module as the router. routeEvent turns an incoming
 * Event back into a map and emits it to JS, using the subscription ID as the event name. The
 * emitter is set only in initialize, so routeEvent works only after initialize has run.
 */
package com.calletro.reactnative

import com.calletro.eventbus.EventBus
import com.calletro.eventbus.ReactNativeRegistry
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import eventbus.Event

class ReactNativeEventBusBridge(context : ReactApplicationContext) : ReactContextBaseJavaModule(context), ReactNativeRegistry.IEventRouter {

    /**
     * Being lateinit, reading this before initialize throws UninitializedPropertyAccessException.
     */
    private lateinit var emitter : DeviceEventManagerModule.RCTDeviceEventEmitter

    companion object {
        const val TAG = "ReactNativeEventBusBridge"
    }

    override fun getName(): String {
        return TAG
    }

    override fun initialize() {
        super.initialize()
        // Fetched after super.initialize, once the JS module registry can be reached.
        emitter = reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
    }

    override fun invalidate() {
        super.invalidate()
        // Clears the registry held on EventBus, not state owned by this instance.
        EventBus.reactNativeRegistry.clear()
    }

    @ReactMethod
    fun postEvent(readableMap: ReadableMap, resultPromise: Promise) {
        try {
            // A missing type or source makes !! throw, which the catch below turns into a rejected
            // promise.
            val eventType = readableMap.getString("type")!!
            val source = readableMap.getString("source")!!
            // JS numbers always arrive as Double, so 3 becomes 3.0; maps and arrays stay Readable
            // objects, which routeEvent can send back.
            val data : Any? = when(readableMap.getType("data")) {
                ReadableType.Null -> null
                ReadableType.Boolean -> readableMap.getBoolean("data")
                ReadableType.Number -> readableMap.getDouble("data")
                ReadableType.String -> readableMap.getString("data")
                ReadableType.Map -> readableMap.getMap("data")
                ReadableType.Array -> readableMap.getArray("data")
            }
            EventBus.instance.publish(Event(data, source, eventType))
            resultPromise.resolve(true)
        } catch (e : Exception) {
            resultPromise.reject(e)
        }
    }

    /**
     * The output map has the same type/source/data shape that postEvent reads.
     */
    override fun routeEvent(subscriptionID: String, event: Event<*>) {
        val map = WritableNativeMap()
        map.putString("type", event.getEventType())
        map.putString("source", event.source)
        val data = event.value
        // Numbers are widened to Double, so an Int 5 is emitted as 5.0. Any other type throws, and
        // this method has no catch.
        when (data) {
            null -> map.putNull("data")
            is String -> map.putString("data", data)
            is Number -> map.putDouble("data", data.toDouble())
            is Boolean -> map.putBoolean("data", data)
            is ReadableArray -> map.putArray("data", data)
            is ReadableMap -> map.putMap("data", data)
            else -> throw Exception("Unexpected type passed ${data.javaClass.canonicalName}")
        }
        // JS listeners must subscribe to the subscription ID itself, not the event type.
        emitter.emit(subscriptionID, map)
    }

    @ReactMethod
    fun subscribe(subscriptionID: String, readableMap: ReadableMap, resultPromise: Promise) {
        // Resolving or rejecting the promise is left to the registry.
        EventBus.reactNativeRegistry.subscribe(subscriptionID, readableMap, this, resultPromise)
    }

    @ReactMethod
    fun unsubscribe(subscriptionID: String, resultPromise: Promise) {
        EventBus.reactNativeRegistry.unsubscribe(subscriptionID, resultPromise)
    }

}
