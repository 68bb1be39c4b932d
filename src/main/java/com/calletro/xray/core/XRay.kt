package com.calletro.xray.core

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The X-ray core: each logged event goes to Android's log and to every registered sink.
 */
object XRay {
    /**
     * Copy-on-write lets sinks be added or removed while an event is being dispatched.
     */
    private val sinks = CopyOnWriteArrayList<ISink>()

    @JvmStatic
    fun addSink(sink: ISink) {
        // Adding the same sink twice keeps one entry, so it gets each event once.
        sinks.addIfAbsent(sink)
    }

    @JvmStatic
    fun removeSink(sink: ISink) {
        sinks.remove(sink)
    }

    @JvmStatic
    fun log(event: Event) {
        Log.println(event.level, event.subsystem, event.message)
        sinks.forEach { it.log(event) }
    }
}
