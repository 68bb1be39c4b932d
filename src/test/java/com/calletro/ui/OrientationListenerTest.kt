/*
 * Feeds raw angles to an OrientationListener and records what it reports to a fake IUILayerManager
 * whose readiness the test switches. Changes are reported only while the UI layer is ready and the
 * system auto-rotate setting is on.
 */
package com.calletro.ui

import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import com.calletro.ui.interfaces.IUILayerManager
import com.calletro.ui.quickbrick.listeners.OrientationListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OrientationListenerTest {

    private val reported = mutableListOf<Pair<Int, Int>>()
    private var ready = true
    /**
     * Records each reported change as a previous-to-current pair.
     */
    private val uiLayer = object : IUILayerManager {
        override fun isReady() = ready
        override fun deviceOrientationChange(previous: Int, current: Int) { reported += previous to current }
    }

    @Test
    fun orientationChangesReachAReadyUiLayerWhenAutoRotateIsOn() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).get()
        val listener = OrientationListener(activity, uiLayer)
        Settings.System.putInt(activity.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1)

        listener.onOrientationChanged(80)   // ~90: left side up
        listener.onOrientationChanged(100)  // still 90: nothing new
        listener.onOrientationChanged(-1)   // unknown: ignored
        listener.onOrientationChanged(350)  // back to portrait
        // Starting from 1, an angle of 80 gives 1 to 4, 100 stays at 4, -1 is skipped, and 350
        // returns to 1.
        assertEquals(listOf(1 to 4, 4 to 1), reported)

        ready = false
        listener.onOrientationChanged(180)
        ready = true
        Settings.System.putInt(activity.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)
        listener.onOrientationChanged(270)
        // Neither 180 while the layer is not ready nor 270 with auto-rotate off adds a pair.
        assertEquals(2, reported.size)
    }
}
