/*
 * Lets JavaScript drive the native Profiler. Each method exposed to React Native forwards its
 * arguments to the Profiler call of the same purpose. JS numbers arrive as Double and are
 * truncated to Long on the way. The two batch methods walk a nested map of group to name to value,
 * and they log a malformed entry instead of throwing back across the bridge.
 */
package com.calletro.ui.quickbrick.modules

import com.calletro.util.APLogger
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import app.diagnostics.Profiler

class ReactNativeProfilerBridge(context: ReactApplicationContext): ReactContextBaseJavaModule(context) {

    override fun getName(): String {
        return NAME
    }

    @ReactMethod
    fun reset() {
        Profiler.reset()
    }

    @ReactMethod
    fun increaseCounter(
        group: String,
        counter: String,
        amount: Double
    ) {
        // toLong drops the fraction, so an amount of 2.9 adds 2 and -1.5 adds -1.
        Profiler.increaseCounter(group, counter, amount.toLong())
    }

    @ReactMethod
    fun updateCounter(
        group: String,
        counter: String,
        value: Double
    ) {
        Profiler.updateCounter(group, counter, value.toLong())
    }

    @ReactMethod
    fun resetCounters(group: String) {
        Profiler.resetCounters(group)
    }

    // React Native takes a module's methods by name alone, so the overload for every group has a
    // name of its own.
    @ReactMethod
    fun resetAllCounters() {
        Profiler.resetCounters()
    }

    @ReactMethod
    fun updateCounters(groups: ReadableMap) {
        // A group whose value is not a map is skipped silently. A non-string name or non-numeric
        // value throws a cast exception, which stops the batch at that entry; updates applied
        // before it stay in place.
        try {
            // Cascade conversions
            groups.toHashMap().forEach { (groupName, counters) ->
                if (counters is Map<*, *>) {
                    counters.forEach { (counterName, value) ->
                        Profiler.updateCounter(groupName, counterName as String, (value as Number).toLong())
                    }
                }
            }
        } catch (e: Exception) {
            APLogger.error(TAG, "Failed to batch update counters", e)
        }
    }

    @ReactMethod
    fun updateTimer(
        group: String,
        timer: String,
        value: Double
    ) {
        Profiler.updateTimer(group, timer, value.toLong())
    }

    @ReactMethod
    fun updateTimers(groups: ReadableMap) {
        try {
            // Cascade conversions
            groups.toHashMap().forEach { (groupName, timers) ->
                if (timers is Map<*, *>) {
                    // Timers follow the same rules as the counters batch above: non-map groups are
                    // skipped, and the first bad entry ends the batch.
                    timers.forEach { (timerName, value) ->
                        Profiler.updateTimer(groupName, timerName as String, (value as Number).toLong())
                    }
                }
            }
        } catch (e: Exception) {
            APLogger.error(TAG, "Failed to batch update timers", e)
        }
    }

    @ReactMethod
    fun resetTimers(group: String) {
        Profiler.resetTimers(group)
    }

    @ReactMethod
    fun resetAllTimers() {
        Profiler.resetTimers()
    }

    @ReactMethod
    fun removeTimerGroup(group: String) {
        Profiler.removeTimerGroup(group)
    }

    @ReactMethod
    fun removeTimer(
        group: String,
        timer: String
    ) {
        Profiler.removeTimer(group, timer)
    }

    companion object {
        private const val TAG = "ProfilerBridge"
        /**
         * getName returns this value, and it is the key under which JS finds this module among the
         * native modules.
         */
        private const val NAME = "ProfilerBridge"
    }

}
