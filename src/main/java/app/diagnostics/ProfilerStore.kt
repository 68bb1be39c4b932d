/*
 * Holds the profiler's timer and counter maps, keyed by group and then name; LinkedHashMap keeps
 * insertion order.
 */
package app.diagnostics

class ProfilerStore {

    /**
     * Map<group, Map<name, value>>
     */
    internal val timers: MutableMap<String, MutableMap<String, PeakTimer>> = LinkedHashMap()

    internal val counters: MutableMap<String, MutableMap<String, PeakCounter>> = LinkedHashMap()
}
