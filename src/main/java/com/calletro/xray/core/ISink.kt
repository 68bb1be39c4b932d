package com.calletro.xray.core

/**
 * Receives every event logged while it is registered with [XRay.addSink].
 */
interface ISink {
    /**
     * Called synchronously on the logging thread, after the event is written to Android's log.
     */
    fun log(event: Event)
}
