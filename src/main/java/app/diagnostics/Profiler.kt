/*
 * Collects named counters and timers, grouped by string keys, in one shared ProfilerStore, and
 * asks an optional on-screen overlay to redraw after each change. Each method here reads or writes
 * the store's maps only while holding the store's monitor, so updates can come from any thread;
 * transact gives internal callers that same lock. After a change, scheduleRefresh removes any
 * refresh already posted to the overlay view and posts a new one, so a burst of updates leaves
 * only one pending redraw. The overlay is held through a weak reference and may be set or cleared
 * at any time; without one, values are still recorded. The profiler.reset console command is
 * registered when the object is first initialized.
 */
package app.diagnostics

import com.calletro.debugging.ConsoleCommands
import com.calletro.ui.quickbrick.profiling.PerformanceOverlayView
import java.lang.ref.WeakReference

object Profiler {

    private val refreshTask = Runnable {
        refreshOverlay()
    }

    @JvmStatic
    @JvmOverloads
    fun increaseCounter(group: String, counter: String, value: Long = 1) {
        synchronized(store) {
            val counters = store.counters
                .getOrPut(group) { mutableMapOf() }
            // A new counter starts at value itself, so its first peak equals value; later calls
            // add to current, e.g. current 3 with the default value 1 becomes 4.
            val existing = counters[counter]
            if (existing == null) {
                counters[counter] = PeakCounter(value)
            } else {
                existing.update(existing.current + value)
            }
        }
        scheduleRefresh()
    }

    @JvmStatic
    fun updateCounter(group: String, counter: String, value: Long) {
        synchronized(store) {
            store.counters
                .getOrPut(group) { mutableMapOf() }
                .getOrPut(counter) {
                    // A new counter is created at value and then updated with that same value,
                    // which leaves current and peak both equal to it.
                    PeakCounter(value)
                }
                .update(value)
        }
        scheduleRefresh()
    }

    @JvmStatic
    fun updateTimer(group: String, timer: String, value: Long) {
        synchronized(store) {
            store.timers
                .getOrPut(group) { mutableMapOf() }
                .getOrPut(timer) {
                    PeakTimer(value)
                }
                .update(value)
        }
        scheduleRefresh()
    }

    @JvmStatic
    fun removeTimerGroup(group: String) = synchronized(store) {
        if (store.timers.remove(group) != null) {
            scheduleRefresh()
        }
    }

    @JvmStatic
    fun removeTimer(group: String, timer: String) = synchronized(store) {
        if (store.timers[group]?.remove(timer) != null) {
            scheduleRefresh()
        }
    }

    @JvmStatic
    fun snapshot(group: String?, name: String?) {
    }

    @JvmStatic
    fun resetTimers(group: String) {
        synchronized(store) {
            store.timers[group]?.let { timers ->
                timers.forEach { it.value.reset() }
                scheduleRefresh()
            }
        }
    }

    @JvmStatic
    fun resetCounters(group: String) {
        synchronized(store) {
            store.counters[group]?.let { counters ->
                counters.forEach { it.value.reset() }
                scheduleRefresh()
            }
        }
    }

    @JvmStatic
    fun reset() {
        resetCounters()
        resetTimers()
    }

    @JvmStatic
    fun resetTimers() {
        synchronized(store) {
            store.timers.forEach { (_, group) ->
                group.forEach { it.value.reset() }
            }
        }
        // Unlike resetTimers(group), this schedules a refresh even when no timers exist at all.
        scheduleRefresh()
    }

    @JvmStatic
    fun resetCounters() {
        synchronized(store) {
            store.counters.forEach { (_, group) ->
                group.forEach { it.value.reset() }
            }
        }
        scheduleRefresh()
    }

    fun scheduleRefresh() {
        val current = getOverlayView()
        if (current != null) {
            current.removeCallbacks(refreshTask)
            current.post(refreshTask)
        }
    }

    internal fun refreshOverlay() {
        getOverlayView()?.refresh()
    }

    val store = ProfilerStore()

    @Volatile
    private var overlayView: WeakReference<PerformanceOverlayView>? = null

    fun getOverlayView(): PerformanceOverlayView? = overlayView?.get()

    fun setOverlayView(view: PerformanceOverlayView?) {
        overlayView = view?.let(::WeakReference)
    }

    internal inline fun transact(block: (ProfilerStore) -> Unit) =
        synchronized(store) { block(store) }

    /**
     * The store and refreshTask are declared above this block, so they are initialized before the
     * command that uses reset is registered.
     */
    init {
        ConsoleCommands.instance.register(object : ConsoleCommands.ICommandHandler {

            override fun commands() = setOf("profiler.reset")

            override fun handle(command: String, args: String?) {
                when (command) {
                    "profiler.reset" -> reset()
                }
            }
        })
    }
}
