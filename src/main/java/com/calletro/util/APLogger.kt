package com.calletro.util

import android.util.Log
import com.calletro.xray.core.Event
import com.calletro.xray.core.LogLevel
import com.calletro.xray.core.XRay

/**
 * Tagged app logging through X-ray (Android's log and the registered sinks). The tag is both the
 * event's subsystem and its category; debug and info may carry a data map.
 */
object APLogger {

    /**
     * Returns this object, so Java callers can hold a logger instance.
     */
    @JvmStatic
    fun getLogger(): APLogger = this

    @JvmStatic
    fun verbose(tag: String, message: String) = log(LogLevel.verbose, tag, message)

    @JvmStatic
    @JvmOverloads
    fun debug(tag: String, message: String, data: Map<String, Any?>? = null) =
        log(LogLevel.debug, tag, message, data)

    @JvmStatic
    @JvmOverloads
    fun info(tag: String, message: String, data: Map<String, Any?>? = null) =
        log(LogLevel.info, tag, message, data)

    @JvmStatic
    fun warn(tag: String, message: String) = log(LogLevel.warning, tag, message)

    /**
     * A throwable's stack trace follows the message, as android.util.Log prints it.
     */
    @JvmStatic
    @JvmOverloads
    fun error(tag: String, message: String, t: Throwable? = null) =
        log(LogLevel.error, tag, if (t == null) message else message + "\n" + Log.getStackTraceString(t))

    /**
     * Verbose, warn and error pass no data, so sinks get a null map for them.
     */
    private fun log(level: LogLevel, tag: String, message: String, data: Map<String, Any?>? = null) =
        XRay.log(Event(tag, tag, level.level, message, data))
}
