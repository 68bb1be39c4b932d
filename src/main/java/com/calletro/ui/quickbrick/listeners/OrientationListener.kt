package com.calletro.ui.quickbrick.listeners

import android.provider.Settings
import android.view.OrientationEventListener
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.calletro.ui.interfaces.IUILayerManager
import com.calletro.ui.quickbrick.utility.OrientationUtils
import com.calletro.util.APLogger

class OrientationListener(
    private val activity: AppCompatActivity,
    private val uiLayer: IUILayerManager
) : OrientationEventListener(activity), LifecycleObserver {

    /**
     * This starts at 0, so a first reading that normalises to 0 sends no event. Only a change away
     * from the last value is reported.
     */
    private var lastKnownRotation: Int = 0

    companion object {
        private const val TAG = "OrientationListener"
    }

    init {
        /*
         * Make sure the listener is registered only if we can detect orientation reliably.
         * Some devices don't have such capability.
         */
        if (canDetectOrientation()) {
            enable()
            // Lifecycle observers must be added on the main thread, so registration is posted to
            // the UI thread even when this is constructed elsewhere.
            activity.runOnUiThread {
              activity.lifecycle.addObserver(this)
            }
        }
    }

    override fun onOrientationChanged(orientation: Int) {
        val normalisedOrientation: Int = OrientationUtils.normaliseOrientation(orientation)
        // Do nothing if current orientation can't be decided
        if (normalisedOrientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return
        }
        // Do nothing if nothing has changed
        if (normalisedOrientation == lastKnownRotation) {
            return
        }

        // The previous value is mapped before lastKnownRotation is overwritten, so the event
        // carries both sides of the transition.
        val previousOrientation: Int = OrientationUtils.jsOrientationMapper(lastKnownRotation)
        lastKnownRotation = normalisedOrientation
        val currentOrientation: Int = OrientationUtils.jsOrientationMapper(lastKnownRotation)

        /*
         * Send orientation change event to JS layer only if UI is ready and
         * auto-rotation is enabled in the system settings.
         */
        val isAutoRotationEnabled = Settings.System.getInt(
            activity.contentResolver,
            Settings.System.ACCELEROMETER_ROTATION, 0
        ) == 1
        // The event goes out only when the UI layer is ready and the system auto-rotate setting
        // reads 1. lastKnownRotation has already advanced in either case, so a skipped change is
        // never reported later.
        if (uiLayer.isReady() && isAutoRotationEnabled) {
            APLogger.info(
                TAG, "Reporting onOrientationChanged event to UI: " +
                        OrientationUtils.name(previousOrientation) +
                        " -> " + OrientationUtils.name(currentOrientation) +
                        " at " + orientation + " degrees"
            )
            uiLayer.deviceOrientationChange(previousOrientation, currentOrientation)
        }
    }

    /*
    * Disable the event listener when the current activity is destroyed.
    */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onActivityDestroy(){
        // This stops sensor callbacks so the listener does not keep reporting for a destroyed
        // activity.
        disable()
    }


}
