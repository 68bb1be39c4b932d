/*
 * Collects logged events and sends them in batches to a remote endpoint through a Retrofit client.
 * log appends each event to a shared pending list under its lock and restarts a one-second timer
 * on a dedicated handler thread. A batch is sent only after a second passes with no new event.
 * flush copies and clears the list under the lock, then sends the copy outside it. Callers of log
 * therefore never wait on the synchronous network call, and send failures are only written to the
 * Android log.
 */
package xray.sinks

import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.calletro.plugin.xray.remoteprovision.IIPLogger
import com.calletro.util.OSUtil
import com.calletro.xray.core.Event
import com.calletro.xray.core.ISink
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class IPLoggerSink(
    logUrl: String,
    private val instanceId: String,
    extra: String? = null
) :
    ISink {
    companion object {

        fun createLogger(baseUrl: String, extra: String?): IIPLogger {
            val retrofit = Retrofit
                .Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(baseUrl)
                .client(OkHttpClient().newBuilder().build())
                .build()

            return retrofit.create(IIPLogger::class.java)
        }
    }

    private val logger: IIPLogger
    /**
     * The worker thread is started here and is never stopped, so flushTask always runs off the
     * caller's thread.
     */
    private val handler = Handler(HandlerThread("IPLogger Sink Worker").apply { start() }.looper)
    private val packageName = OSUtil.getPackageName()

    init {
        // the endpoint must end with a slash
        logger = if (logUrl.endsWith("/")) {
            createLogger(logUrl, extra)
        } else {
            createLogger("$logUrl/", extra)
        }

    }

    private val flushTask = Runnable { flush() }

    private val pendingEvents = mutableListOf<Event>()

    fun flush() {
        val sendEvents: List<Event>
        synchronized(pendingEvents) {

            if (pendingEvents.isEmpty()) {
                return
            }

            // The copy lets events logged during the send join the next batch instead of being
            // lost or sent twice.
            sendEvents = ArrayList(pendingEvents)
            pendingEvents.clear()
        }
        try {
            val response = logger.logBatch(sendEvents).execute()
            if (!response.isSuccessful()) {
                Log.e("IPLoggerSink", "Send failed: ${response.code()}: ${response.message()}")
            }
        } catch (e: Exception) {
            Log.e("IPLoggerSink", "Send failed", e)
        }
    }

    override fun log(event: Event) {
        synchronized(pendingEvents) {
            pendingEvents.add(event)
            // Removing the pending task before posting debounces sends: events at 0 s and 0.5 s go
            // out together at about 1.5 s.
            handler.removeCallbacks(flushTask)
            handler.postDelayed(flushTask, 1000)
        }
    }

}
