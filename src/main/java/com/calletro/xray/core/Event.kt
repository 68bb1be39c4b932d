package com.calletro.xray.core

/**
 * One logged line as the sinks receive it (and serialize it with Gson); level is a
 * [LogLevel.level].
 */
data class Event(
    val category: String,
    val subsystem: String,
    val level: Int,
    val message: String,
    val data: Map<String, Any?>? = null,
    val context: Map<String, Any?>? = null
)
