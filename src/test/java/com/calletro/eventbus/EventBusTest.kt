/*
 * Tests the event bus's object registry, its callback registry and its React Native bridge. The
 * tests subscribe with the trampoline scheduler, so handlers run on the publishing thread before
 * publish returns, and assertions can follow publish directly. Each test uses its own broker name,
 * which keeps one test's subscribers from receiving another test's events.
 */
package com.calletro.eventbus

import android.os.Looper
import com.calletro.reactnative.ReactNativeEventBusBridge
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.google.gson.JsonObject
import eventbus.Event
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EventBusTest {
    /**
     * Song and Track share one field, title, so a Song can convert to a Track.
     */
    data class Song(val title: String = "")
    data class Track(val title: String = "")
    /**
     * The annotation's name replaces the class as the event type, as the assertions on
     * getEventType check.
     */
    @EventBusType(name = "media.Clip") data class Clip(val id: String = "")

    /**
     * The handlers subscribe by payload class, by the Event wrapper (which also exposes the
     * source) and by event name. Each records a tag saying which handler ran.
     */
    class Listener {
        val got = mutableListOf<String>()
        @Subscribe fun onSong(song: Song) { got += "payload:${song.title}" }
        @Subscribe fun onSongEvent(event: Event<Song>) { got += "event:${event.value.title}:${event.source}" }
        @Subscribe(event = "named") fun onNamed(track: Track) { got += "named:${track.title}" }
    }

    /**
     * Used to check that a handler overridden in a subclass is delivered only once, and only to
     * the override.
     */
    open class BaseListener {
        val got = mutableListOf<String>()
        @Subscribe open fun onSong(song: Song) { got += "base" }
    }
    class DerivedListener : BaseListener() {
        @Subscribe override fun onSong(song: Song) { got += "derived" }
    }

    /**
     * Keeps the resolved value, or the string "rejected" for any of the reject overloads, so tests
     * can compare settled directly.
     */
    class RecordingPromise : Promise {
        var settled: Any? = null
        override fun resolve(value: Any?) { settled = value }
        override fun reject(code: String?, message: String?) { settled = "rejected" }
        override fun reject(code: String?, message: String?, e: Throwable?) { settled = "rejected" }
        override fun reject(e: Throwable?) { settled = "rejected" }
    }

    private val now = Schedulers.trampoline()

    @Test
    fun subscribedObjectReceivesByPayloadClassByEventAndByName() {
        val listener = Listener()
        // The arguments are the object, the source filter ("" matches any source), the broker and
        // the scheduler.
        EventBus.objectsRegistry.subscribeObject(listener, "", "objects", now)
        EventBus.instance.publish(Event(Song("a"), "player"), "objects")
        // A Song published under "named" reaches the Track method converted through JSON.
        EventBus.instance.publish(Event(Song("b"), "player", "named"), "objects")
        // A set is used because the order of delivery between handlers is not asserted.
        assertEquals(setOf("payload:a", "event:a:player", "named:b"), listener.got.toSet())

        EventBus.objectsRegistry.unsubscribeObject(listener, "", "objects")
        EventBus.instance.publish(Event(Song("c"), "player"), "objects")
        // Still three entries: c reached no handler after unsubscribing, which also shows that b
        // went to onNamed only.
        assertEquals(3, listener.got.size)
        // Unsubscribing an object that is not subscribed throws.
        assertThrows(IllegalStateException::class.java) { EventBus.objectsRegistry.unsubscribeObject(listener, "", "objects") }

        // A handler overridden in a subclass runs once, as the override.
        val derived = DerivedListener()
        EventBus.objectsRegistry.subscribeObject(derived, "", "objects", now)
        EventBus.instance.publish(Event(Song("d"), "player"), "objects")
        assertEquals(listOf("derived"), derived.got)
        EventBus.objectsRegistry.unsubscribeObject(derived, "", "objects")
    }

    @Test
    fun sourceFilterMatchesOnlyItsSourceAndEmptyMatchesAny() {
        val any = Listener()
        val fromPlayer = Listener()
        EventBus.objectsRegistry.subscribeObject(any, "", "sources", now)
        EventBus.objectsRegistry.subscribeObject(fromPlayer, "player", "sources", now)
        // Subscribing the same object again with the same source and broker throws.
        assertThrows(IllegalStateException::class.java) { EventBus.objectsRegistry.subscribeObject(any, "", "sources", now) }
        EventBus.instance.publish(Event(Song("p"), "player"), "sources")
        EventBus.instance.publish(Event(Song("q"), "other"), "sources")
        // Only payload entries are compared, because onSongEvent records each delivery as well.
        assertEquals(listOf("payload:p", "payload:q"), any.got.filter { it.startsWith("payload") })
        assertEquals(listOf("payload:p"), fromPlayer.got.filter { it.startsWith("payload") })
    }

    @Test
    fun callbackReceivesConvertedEventsUnderTheEventBusTypeName() {
        assertEquals("media.Clip", Event.getEventType(Clip::class.java))
        assertEquals("media.Clip", Event(Clip("x"), "s").getEventType())
        val got = mutableListOf<Event<Clip>>()
        val receiver = object : CallbackRegistry.ICallbackReceiver<Clip> {
            override fun receive(event: Event<Clip>) { got += event }
        }
        EventBus.callbackRegistry.subscribeCallback(receiver, broker = "callbacks", scheduler = now)
        assertThrows(IllegalStateException::class.java) {
            EventBus.callbackRegistry.subscribeCallback(receiver, broker = "callbacks", scheduler = now)
        }
        val json = JsonObject().apply { addProperty("id", "from-json") }
        // A JsonObject published under the type name is converted to a Clip, taking id from the
        // JSON, and the source is kept.
        EventBus.instance.publish(Event(json, "web", "media.Clip"), "callbacks")
        assertEquals(Clip("from-json"), got.single().value)
        assertEquals("web", got.single().source)

        // Unsubscribing needs the event type name, and repeating it throws.
        EventBus.callbackRegistry.unsubscribeCallback("media.Clip", receiver, broker = "callbacks")
        assertThrows(IllegalStateException::class.java) {
            EventBus.callbackRegistry.unsubscribeCallback("media.Clip", receiver, broker = "callbacks")
        }
    }

    @Test
    fun javaScriptPostsAndSubscribesThroughTheBridge() {
        val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
        val emitted = mutableListOf<Pair<String, Any?>>()
        // This emitter records every emit as a pair of name and data, standing where JS would
        // receive events.
        context.catalystInstance.registerModule(RCTDeviceEventEmitter::class.java, RCTDeviceEventEmitter { name, data -> emitted += name to data })
        // initialize() is called before any subscribe or post.
        val bridge = ReactNativeEventBusBridge(context).apply { initialize() }
        val sources = WritableNativeMap().apply { putArray("js", WritableNativeArray().apply { pushString("greeting") }) }

        val subscribed = RecordingPromise().also { bridge.subscribe("sub1", sources, it) }
        // A second subscription with the same id is rejected.
        val duplicate = RecordingPromise().also { bridge.subscribe("sub1", sources, it) }
        assertEquals("sub1", subscribed.settled)
        assertEquals("rejected", duplicate.settled)

        fun post(source: String) = RecordingPromise().also {
            bridge.postEvent(WritableNativeMap().apply { putString("type", "greeting"); putString("source", source); putString("data", "hi") }, it)
        }
        // A post resolves true, whether or not a subscriber matches.
        assertEquals(true, post("js").settled)
        post("elsewhere")
        // Emission is asserted only after the main looper is drained, so delivery to the emitter
        // goes through the main thread.
        shadowOf(Looper.getMainLooper()).idle()
        // Only the js post is emitted. It is emitted under the subscription id, with the posted
        // fields as data.
        assertEquals(listOf("sub1" to mapOf("type" to "greeting", "source" to "js", "data" to "hi")),
            emitted.map { (name, data) -> name to (data as WritableNativeMap).toHashMap() })

        assertEquals(true, RecordingPromise().also { bridge.unsubscribe("sub1", it) }.settled)
        assertEquals("rejected", RecordingPromise().also { bridge.unsubscribe("sub1", it) }.settled)
        post("js")
        shadowOf(Looper.getMainLooper()).idle()
        // Still one emission: after unsubscribing, the js post reaches nothing.
        assertEquals(1, emitted.size)
        // A map without a type is rejected.
        assertEquals("rejected", RecordingPromise().also { bridge.postEvent(WritableNativeMap(), it) }.settled)
    }
}
