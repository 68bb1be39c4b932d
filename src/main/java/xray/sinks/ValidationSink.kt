/*
 * Checks events below warning level against size limits and reports oversized ones as messages
 * through its own logger. Message length is compared with 2048 characters. The data and context
 * maps are each serialized with Gson and compared with 16384 characters. Any exception during a
 * check is caught and written to the Android log, so validation never breaks the logging path. The
 * companion registers and reads the debug feature flag that controls the checks.
 */
package xray.sinks

import android.util.Log
import com.calletro.debugging.DebugFeatures
import com.calletro.xray.core.Event
import com.calletro.xray.core.ISink
import com.calletro.xray.core.LogLevel
import com.calletro.xray.ui.utility.GsonHolder
import logging.Logger

class ValidationSink : ISink {

    companion object {
        const val TAG = "ValidationSink"
        const val PAYLOAD_SIZE_THRESHOLD = 16 * 1024
        const val MESSAGE_SIZE_THRESHOLD = 2 * 1024

        private const val VALIDATION_SINK_ENABLED_FLAG = "enable_log_messages_size_validation"

        fun registerFlag() {
            val flag = DebugFeatures.FeatureFlag(
                VALIDATION_SINK_ENABLED_FLAG,
                TAG,
                "Warn when log messages or data size is larger than recommended thresholds (requires restart)",
                true
            )
            DebugFeatures.registerFeatureFlag(flag)
        }

        fun isEnabled(): Boolean {
            return DebugFeatures.isFeatureFlagEnabled(
                VALIDATION_SINK_ENABLED_FLAG
            )
        }
    }

    private val logger: Logger = Logger.get(TAG)

    override fun log(event: Event) {
        // Events carrying this sink's own TAG as subsystem are skipped, so its reports are not
        // checked again.
        if (event.subsystem == TAG) {
            return
        }
        // Levels at or above warning are left unchecked; only lower levels go on.
        if (event.level >= LogLevel.warning.level) {
            return
        }
        try {
            // Length counts characters, not bytes, so a 3000-character message exceeds the 2048
            // limit and is reported.
            if (event.message.length > MESSAGE_SIZE_THRESHOLD) {
                logger
                    .withTag(TAG)
                    .message(
                        "Event '${event.message}' message size ${event.message.length} is larger than threshold ${MESSAGE_SIZE_THRESHOLD} and will cause readability issues")
            }
            event.data?.let { validateProperty(it, event, "data") }
            event.context?.let { validateProperty(it, event, "context") }
        } catch (e:Exception) {
            Log.e(TAG, "Failed to validate event '${event.message}'", e)
        }
    }

    private fun validateProperty(map: Map<String, Any?>, event: Event, propertyName: String) {
        try {
            // The size is the length of the JSON text, so keys, quotes and punctuation count
            // toward the 16384 limit as well as the values.
            val serialized = GsonHolder.gson.toJson(map)
            val messageSize = serialized.length

            if (messageSize > PAYLOAD_SIZE_THRESHOLD) {
                logger.withTag(TAG)
                    .message("Event '${event.message}' $propertyName size $messageSize is larger than threshold $PAYLOAD_SIZE_THRESHOLD and will cause performance issues")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to serialize event property $propertyName '${event.message}' for validation", e)
        }
    }

}
