/*
 * Robolectric tests of the profiler as reached through the React Native bridge, the console
 * command, the on-screen overlay and the bridge-busy listener. Each test drives the shared
 * Profiler store and reads it back as maps of "current/peak" strings, so one assertion shows how a
 * call changed both numbers. The overlay tests attach a PerformanceOverlayView to a real activity
 * and run the main looper before reading views, and one test shadows OSUtil.isTv to reach the
 * non-TV layout.
 */
package app.diagnostics

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.calletro.debugging.ConsoleCommands
import com.calletro.ui.R
import com.calletro.ui.quickbrick.modules.ReactNativeProfilerBridge
import com.calletro.ui.quickbrick.profiling.PerformanceOverlayView
import com.calletro.ui.quickbrick.profiling.ReactPerformanceOverlay
import com.calletro.util.OSUtil
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.uimanager.UIManagerModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfilerTest {

    private val bridge = ReactNativeProfilerBridge(ReactApplicationContext(RuntimeEnvironment.getApplication()))

    /**
     * Profiler is a global object that outlives each test instance, so both maps are emptied
     * before every test.
     */
    @Before
    fun clear() = Profiler.transact { it.timers.clear(); it.counters.clear() }

    private fun counters() = Profiler.store.counters.mapValues { (_, g) -> g.mapValues { "${it.value.current}/${it.value.peak}" } }
    private fun timers() = Profiler.store.timers.mapValues { (_, g) -> g.mapValues { "${it.value.current}/${it.value.peak}" } }

    /**
     * Strings stay strings so a batch can carry a non-numeric entry; every number is sent as a
     * double.
     */
    private fun batch(vararg groups: Pair<String, Map<String, Any>>) = WritableNativeMap().apply {
        groups.forEach { (name, entries) ->
            putMap(name, WritableNativeMap().apply {
                entries.forEach { (k, v) -> if (v is String) putString(k, v) else putDouble(k, (v as Number).toDouble()) }
            })
        }
    }

    @Test
    fun jsCountersKeepCurrentAndPeakAndResetByGroupOrAll() {
        // React Native registers the module's @ReactMethods by name and refuses a name given twice.
        val names = bridge.javaClass.declaredMethods.filter { it.isAnnotationPresent(ReactMethod::class.java) }.map { it.name }
        assertEquals(names.distinct(), names)

        // increaseCounter adds: 2 then 3 gives current 5 and peak 5.
        bridge.increaseCounter("g", "a", 2.0)
        bridge.increaseCounter("g", "a", 3.0)
        // updateCounter sets: 9.7 is kept as 9 in the peak and 4.0 then replaces the current
        // value, giving "4/9".
        bridge.updateCounter("g", "b", 9.7)
        bridge.updateCounter("g", "b", 4.0)
        // Group h is applied before the failing group i, and the expected map holds no i group at
        // all.
        bridge.updateCounters(batch("h" to mapOf("x" to 7), "i" to mapOf("a" to "text", "b" to 1)))
        assertEquals(mapOf("g" to mapOf("a" to "5/5", "b" to "4/9"), "h" to mapOf("x" to "7/7")), counters())
        // A bad entry stops the batch (i.b after i.a is not applied) and is only logged.
        assertTrue(ShadowLog.getLogsForTag("ProfilerBridge").any { it.msg.startsWith("Failed to batch update counters") })

        bridge.resetCounters("g")
        // An unknown group is ignored without touching g or h.
        bridge.resetCounters("unknown")
        assertEquals(mapOf("g" to mapOf("a" to "0/0", "b" to "0/0"), "h" to mapOf("x" to "7/7")), counters())
        bridge.resetAllCounters()
        assertEquals("0/0", counters()["h"]!!["x"])
    }

    @Test
    fun jsTimersUpdateResetAndRemove() {
        bridge.updateTimer("t", "a", 30.0)
        // Timers keep the highest value as peak: 30 then 10 gives "10/30".
        bridge.updateTimer("t", "a", 10.0)
        bridge.updateTimers(batch("t" to mapOf("b" to 5), "u" to mapOf("c" to 8)))
        bridge.updateTimers(batch("v" to mapOf("a" to "text", "b" to 1)))
        assertEquals(mapOf("t" to mapOf("a" to "10/30", "b" to "5/5"), "u" to mapOf("c" to "8/8")), timers())
        assertTrue(ShadowLog.getLogsForTag("ProfilerBridge").any { it.msg.startsWith("Failed to batch update timers") })

        bridge.resetTimers("t")
        assertEquals(mapOf("t" to mapOf("a" to "0/0", "b" to "0/0"), "u" to mapOf("c" to "8/8")), timers())
        bridge.resetAllTimers()
        assertEquals("0/0", timers()["u"]!!["c"])

        // Removing from a missing group is ignored; removing t.a leaves t.b at its reset value,
        // and the whole u group goes.
        bridge.removeTimer("t", "a")
        bridge.removeTimer("missing", "a")
        bridge.removeTimerGroup("u")
        assertEquals(mapOf("t" to mapOf("b" to "0/0")), timers())
    }

    @Test
    fun consoleLineAndJsResetZeroEverything() {
        Profiler.updateCounter("g", "a", 4)
        Profiler.updateTimer("t", "b", 6)
        // The console command zeroes entries but keeps them, as does bridge.reset below.
        ConsoleCommands.instance.handleLine("profiler.reset")
        assertEquals(mapOf("g" to mapOf("a" to "0/0")), counters())
        assertEquals(mapOf("t" to mapOf("b" to "0/0")), timers())

        Profiler.updateCounter("g", "a", 4)
        bridge.reset()
        assertEquals(mapOf("g" to mapOf("a" to "0/0")), counters())
    }

    private fun attachOverlay(): PerformanceOverlayView {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = ReactRootView(activity)
        activity.setContentView(FrameLayout(activity).apply { addView(root) })
        val overlay = PerformanceOverlayView.create(ReactContext(activity), root)
        // Runs pending main-looper tasks so the overlay's views are in place before the test reads
        // them.
        shadowOf(Looper.getMainLooper()).idle()
        return overlay
    }

    @Test
    fun overlayOnTvListsTimersThenCountersWithWidgetsShownAndNoButtons() {
        val overlay = attachOverlay()
        Profiler.updateCounter("g", "a", 3)
        Profiler.updateTimer("t", "b", 4)
        shadowOf(Looper.getMainLooper()).idle()
        // Timers come first as "name: current (peak) ms", then counters as "name: current (peak)",
        // each group under its bracketed name.
        assertEquals("---Timers---\n[t]\nb: 4 (4) ms \n---Counters---\n[g]\na: 3 (3)\n",
            overlay.requireViewById<TextView>(R.id.lbl_counters).text.toString())
        assertEquals(View.VISIBLE, overlay.requireViewById<View>(R.id.cnt_widgets).visibility)
        // On TV the widgets stay shown, and the toggle and reset buttons are hidden and have no
        // click listeners.
        listOf(R.id.btn_toggle, R.id.btn_reset).forEach {
            val button = overlay.requireViewById<View>(it)
            assertEquals(View.GONE, button.visibility)
            assertFalse(button.hasOnClickListeners())
        }

        overlay.release()
        // Releasing the overlay detaches it from Profiler.
        assertNull(Profiler.getOverlayView())
    }

    /**
     * ShadowPhone makes OSUtil.isTv answer false; OSUtil's package is listed for instrumentation
     * because Robolectric shadows only instrumented classes.
     */
    @Test
    @Config(shadows = [ShadowPhone::class], instrumentedPackages = ["com.calletro.util.OSUtil"])
    fun overlayOffTvTogglesWidgetsAndResets() {
        // Confirms the shadow took effect before the layout is built.
        assertFalse(OSUtil.isTv())
        val overlay = attachOverlay()
        val widgets = overlay.requireViewById<View>(R.id.cnt_widgets)
        // Off TV the widgets start hidden and each toggle click flips them.
        assertEquals(View.GONE, widgets.visibility)
        overlay.requireViewById<View>(R.id.btn_toggle).performClick()
        assertEquals(View.VISIBLE, widgets.visibility)
        overlay.requireViewById<View>(R.id.btn_toggle).performClick()
        assertEquals(View.GONE, widgets.visibility)

        Profiler.updateCounter("g", "a", 3)
        // The reset button zeroes counters the same way as profiler.reset.
        overlay.requireViewById<View>(R.id.btn_reset).performClick()
        assertEquals(mapOf("g" to mapOf("a" to "0/0")), counters())
    }

    @Test
    fun busyBridgeOverThresholdRecordsBusyTimeAndRnCounters() {
        val context = ReactContext(RuntimeEnvironment.getApplication())
        // A UIManagerModule subclass with fixed performance counters replaces React Native's own.
        context.catalystInstance.registerModule(UIManagerModule::class.java, object : UIManagerModule() {
            override fun getPerformanceCounters() =
                mapOf("LayoutTime" to 12L, "CreateViewCount" to 3L, "OtherCount" to 9L)
        })
        val overlay = ReactPerformanceOverlay.create(context)
        // Going idle without an earlier busy transition records no timer.
        overlay.onTransitionToBridgeIdle()
        assertTrue(timers().isEmpty())

        overlay.onTransitionToBridgeBusy()
        // A real sleep, so the recorded busy time is at least 300 ms.
        Thread.sleep(300)
        overlay.onTransitionToBridgeIdle()
        assertTrue(Profiler.store.timers["ReactNative"]!!["Busy time"]!!.current >= 300)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Bridge was busy for"))
        // Of the three counters, LayoutTime becomes timer "Layout" and CreateViewCount becomes
        // counter "CreateView"; OtherCount appears in neither map.
        assertEquals(mapOf("Layout" to "12/12"), timers()["RN Performance Timers"])
        assertEquals(mapOf("RN Performance Counters" to mapOf("CreateView" to "3/3")), counters())
    }
}

/** Makes OSUtil answer "not a TV" so the phone/tablet path of the overlay runs. */
@Implements(OSUtil::class)
class ShadowPhone {
    companion object {
        /**
         * Robolectric calls this method in place of the static OSUtil.isTv, so it must be a JVM
         * static.
         */
        @JvmStatic
        @Implementation
        fun isTv() = false
    }
}
