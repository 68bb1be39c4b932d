/*
 * Extends React Native's FpsView so that it also times how long the JS bridge stays busy and
 * forwards selected UIManager performance counters to Profiler. While attached, it listens for
 * bridge busy and idle transitions. A busy transition records a start time. An idle transition
 * stores the elapsed milliseconds as a timer, warns when this passes 250 ms, copies the counters
 * and re-arms UIManager profiling. Detaching drops its timer group and stops listening.
 */
package com.calletro.ui.quickbrick.profiling

import android.annotation.SuppressLint
import android.util.Log
import android.widget.Toast
import com.facebook.react.bridge.NotThreadSafeBridgeIdleDebugListener
import com.facebook.react.bridge.ReactContext
import com.facebook.react.devsupport.FpsView
import com.facebook.react.uimanager.UIManagerModule
import app.diagnostics.Profiler

@SuppressLint("ViewConstructor")
class ReactPerformanceOverlay private constructor(private val reactContext: ReactContext) :
    FpsView(reactContext),
    NotThreadSafeBridgeIdleDebugListener {

    private var enterTime: Long = 0

    companion object {
        @JvmStatic
        fun create(reactContext: ReactContext): ReactPerformanceOverlay {
            return ReactPerformanceOverlay(reactContext)
        }

        private const val Group = "ReactNative"
        private const val BusyTimeTimer = "Busy time"

        private val RNCounters = setOf(
            "LayoutTime",
            "CreateViewCount",
            "UpdatePropsCount"
        )

        private const val TAG = "TransitionTimer"
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        val uiManagerModule = getUIManager()
        // This arms profiling for the first batch, and each idle transition re-arms it after
        // reading the counters.
        uiManagerModule?.profileNextBatch()

        reactContext.catalystInstance.addBridgeIdleDebugListener(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        Profiler.removeTimerGroup(Group)
        reactContext.catalystInstance.removeBridgeIdleDebugListener(this)
    }

    override fun onBridgeDestroyed() {
        // Nothing to do
    }

    override fun onTransitionToBridgeBusy() {
        enterTime = System.nanoTime()
    }

    override fun onTransitionToBridgeIdle() {
        // An idle transition that arrives before any busy transition is skipped, since enterTime
        // is still 0 then.
        if (0L == enterTime) {
            return
        }

        // Dividing the nanosecond difference by 1,000,000 gives whole milliseconds; for example,
        // 312,500,000 ns becomes 312 ms.
        val deltaTime = (System.nanoTime() - enterTime) / 1000000

        Profiler.updateTimer(
            Group,
            BusyTimeTimer,
            deltaTime
        )

        if (deltaTime > 250) {
            val message = "Bridge was busy for $deltaTime ms"
            Log.w(TAG, message)
            Toast.makeText(reactContext, message, Toast.LENGTH_SHORT).show()
        }

        val uiManager = getUIManager()
        if (uiManager != null) {
            val counters = uiManager.performanceCounters
            // Only the three keys listed in RNCounters are kept; every other UIManager counter is
            // ignored.
            val relevantCounters = counters.asIterable().filter {
                RNCounters.contains(it.key)
            }.associateBy(
                { it.key },
                { it.value }
            )

            parseCounters(relevantCounters)

            uiManager.profileNextBatch()
        }
    }

    private fun getUIManager(): UIManagerModule? {
        return reactContext.getNativeModule(UIManagerModule::class.java)
    }

    private fun parseCounters(
        input: Map<String, Long>
    ) {
        // A key ending in Count adds to a counter named by the text before the first "Count", so
        // "CreateViewCount" adds to "CreateView". A key ending in Time becomes a timer, so
        // "LayoutTime" becomes "Layout", unless the remaining name ends with Start or End.
        input.forEach { (key, value) ->
            if (key.endsWith("Count")) {
                Profiler.increaseCounter(
                    "RN Performance Counters",
                    key.substringBefore("Count"),
                    value
                )
            } else if (key.endsWith("Time")) {
                val timerName = key.substringBefore("Time")

                if (!timerName.endsWith("Start") && !timerName.endsWith("End")) {
                    Profiler.updateTimer(
                        "RN Performance Timers",
                        timerName,
                        value
                    )
                }
            }
        }
    }
}
