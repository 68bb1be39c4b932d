package logging

import com.calletro.xray.core.Event
import com.calletro.xray.core.LogLevel
import com.calletro.xray.core.XRay

/**
 * X-ray logger of one subsystem: `Logger.get(subsystem).withTag(category).message(text)`.
 */
class Logger private constructor(private val subsystem: String) {

    /**
     * Each get builds a new Logger that holds only the subsystem name, so instances are neither
     * cached nor shared.
     */
    companion object {
        @JvmStatic
        fun get(subsystem: String) = Logger(subsystem)
    }

    fun withTag(tag: String) = Entry(tag)

    /**
     * Inner, so each entry logs under the subsystem of the logger that made it.
     */
    inner class Entry(private val tag: String) {
        /**
         * Logged as a warning: the reports its callers make (ValidationSink) are warnings.
         */
        fun message(text: String) = XRay.log(Event(tag, subsystem, LogLevel.warning.level, text))
    }
}
