package com.calletro.plugin.xray.remoteprovision

import com.calletro.xray.core.Event
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The log server's batch endpoint (Retrofit builds it), relative to the sink's log URL.
 */
interface IIPLogger {
    /**
     * Relative path: Retrofit adds "logs" to the log URL only when that URL ends in "/".
     */
    @POST("logs")
    fun logBatch(@Body events: List<Event>): Call<Void>
}
