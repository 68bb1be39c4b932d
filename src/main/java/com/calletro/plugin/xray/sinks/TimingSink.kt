/*
 * Records the timing of each logged event as a CSV row in profile.csv in the app's external files
 * directory, and also echoes a shorter line to Logcat. log() runs on the caller's thread and works
 * out three times: time since this sink was created, time since the previous event on any thread,
 * and time since this thread's previous event. It then posts the finished row to its own
 * HandlerThread, so the file write happens off the caller's thread. The writer and close() both
 * lock on the output stream.
 */
package com.calletro.plugin.xray.sinks

import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.calletro.util.AppContext
import com.calletro.xray.core.Event
import com.calletro.xray.core.ISink
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

internal class TimingSink : ISink, Closeable {

    companion object {
        /**
         * Resolved lazily so the context is read only on first use, and every instance and
         * getTimingsFile() share one path.
         */
        private val file = lazy {
            File(AppContext.get().getExternalFilesDir(null), "profile.csv")
        }

        fun getTimingsFile(): File = file.value
    }

    /**
     * outputStream() does not append, so creating a sink truncates any earlier profile.csv.
     */
    private val outputStream = file.value.outputStream()
    private val handler = HandlerThread("TimingSink").apply { start() }.looper.let { Handler(it) }

    init {
        // The column order must match the row built in log().
        outputStream.write("time,total diff,thread id,thread name,thread diff,category,subsystem,message\n".toByteArray())
    }

    private fun writeToFile(text: String) {
        synchronized(outputStream) {
            try {
                outputStream.write(text.toByteArray())
                outputStream.flush()
            } catch (e: IOException) {
                Log.e("TimingSink", "Failed to write to file", e)
            }
        }
    }

    override fun close() {
        synchronized(outputStream) {
            handler.looper.quit()
            outputStream.close()
        }
    }

    @Volatile
    private var lastTime = System.currentTimeMillis()
    private val threadTimes = ConcurrentHashMap<Long, Long>()
    private val startTime = System.currentTimeMillis()

    override fun log(event: Event) {
        // Once the writer thread has ended, nothing would write the row, so the event is skipped.
        if (!handler.looper.thread.isAlive) return
        val currentTime = System.currentTimeMillis()
        val t = Thread.currentThread()
        // put returns this thread's previous timestamp; on a thread's first event it falls back to
        // lastTime, so the thread diff then equals the all-threads diff.
        val prevThreadTime = threadTimes.put(t.id, currentTime)
            ?: lastTime

        val totalDiff = currentTime - startTime
        val diff = currentTime - lastTime
        Log.e(
            "TimingSink",
            "s $totalDiff a $diff t ${t.id}(${t.name}) ${currentTime - prevThreadTime} | ${event.category} | ${event.subsystem} | ${event.message.take(45)}"
        )

        // The message is cut to 128 characters and quoted, with inner quotes doubled for CSV: say
        // "hi" becomes "say ""hi""".
        val text =
            "${currentTime - startTime},${currentTime - lastTime},${t.id},${t.name},${currentTime - prevThreadTime},${event.category},${event.subsystem},\"${
                event.message.take(
                    128
                ).replace("\"", "\"\"")
            }\"\n"
        handler.post { writeToFile(text) }
        // Updated only after the row is built, so both diffs above measure from the previous
        // event.
        lastTime = currentTime
    }

    protected fun finalize() {
        close()
    }
}
