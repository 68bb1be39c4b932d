package com.calletro.ui.interfaces

/**
 * The React Native UI layer as the native listeners see it.
 */
interface IUILayerManager {
    fun isReady(): Boolean

    /**
     * Called with the orientation before and after a change.
     */
    fun deviceOrientationChange(previous: Int, current: Int)
}
