package com.calletro.ui.quickbrick.utility

import android.view.OrientationEventListener

/**
 * Sensor degrees to the four rotations, and rotations to the orientation values the JS layer uses
 * (interface orientations: 1 portrait, 2 upside down, 3 landscape right, 4 landscape left, 0 unknown).
 */
object OrientationUtils {
    const val UNKNOWN = 0
    const val PORTRAIT = 1
    const val PORTRAIT_UPSIDE_DOWN = 2
    const val LANDSCAPE_RIGHT = 3
    const val LANDSCAPE_LEFT = 4

    /**
     * Rounds to the nearest of 0, 90, 180 and 270; an unknown reading stays unknown.
     */
    @JvmStatic
    fun normaliseOrientation(degrees: Int): Int {
        // ORIENTATION_UNKNOWN is -1, which the rounding below would turn into 0, that is,
        // portrait.
        if (degrees == OrientationEventListener.ORIENTATION_UNKNOWN) return degrees
        // Adding 45 before the integer division rounds to the nearest quarter turn, and % 360
        // folds 360 back to 0. For example, 44 gives 0, 45 gives 90, and 350 gives 0.
        return (degrees + 45) / 90 * 90 % 360
    }

    /**
     * At 90 degrees the device's left side is up, so the interface is landscape left.
     */
    @JvmStatic
    fun jsOrientationMapper(rotation: Int): Int = when (rotation) {
        0 -> PORTRAIT
        90 -> LANDSCAPE_LEFT
        180 -> PORTRAIT_UPSIDE_DOWN
        270 -> LANDSCAPE_RIGHT
        else -> UNKNOWN
    }

    /**
     * Only 1 to 4 have names; any other value, 0 included, is "unknown".
     */
    @JvmStatic
    fun name(orientation: Int): String = when (orientation) {
        PORTRAIT -> "portrait"
        PORTRAIT_UPSIDE_DOWN -> "portraitUpsideDown"
        LANDSCAPE_RIGHT -> "landscapeRight"
        LANDSCAPE_LEFT -> "landscapeLeft"
        else -> "unknown"
    }
}
