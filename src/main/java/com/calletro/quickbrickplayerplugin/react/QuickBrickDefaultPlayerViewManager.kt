/*
 * React Native asks this manager for one view per JS component instance, calls each @ReactProp
 * setter when that prop is set or changes, and calls onDropViewInstance when the component
 * unmounts.
 */
package com.calletro.quickbrickplayerplugin.react

import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/**
 * Makes the player views of the JS component QuickBrickDefaultPlayerView and hands them its props;
 * a dropped view lets go of the shared player.
 */
class QuickBrickDefaultPlayerViewManager : SimpleViewManager<QuickBrickDefaultPlayerView>() {

    /**
     * The JS side looks the native view up by this exact string, so renaming it breaks the
     * component.
     */
    override fun getName() = "QuickBrickDefaultPlayerView"

    override fun createViewInstance(reactContext: ThemedReactContext) = QuickBrickDefaultPlayerView(reactContext)

    override fun onDropViewInstance(view: QuickBrickDefaultPlayerView) {
        // The base cleanup runs first, then the view's own detach.
        super.onDropViewInstance(view)
        view.onDetachedFromRN()
    }

    /**
     * Each setter passes the value straight to the view and keeps no state of its own.
     */
    @ReactProp(name = "playableItem")
    fun setPlayableItem(view: QuickBrickDefaultPlayerView, entry: ReadableMap) = view.setPlayableItem(entry)

    @ReactProp(name = "pipAllowed")
    fun setPiPAllowed(view: QuickBrickDefaultPlayerView, allowed: Boolean) = view.setPiPAllowed(allowed)

    @ReactProp(name = "inline")
    fun setInline(view: QuickBrickDefaultPlayerView, inline: Boolean) = view.setInline(inline)

    @ReactProp(name = "resizeMode")
    fun setResizeMode(view: QuickBrickDefaultPlayerView, resizeMode: Int) = view.setResizeMode(resizeMode)

    @ReactProp(name = "videoRate")
    fun setVideoRate(view: QuickBrickDefaultPlayerView, rate: Float) = view.setVideoRate(rate)

    @ReactProp(name = "playerId")
    fun setPlayerId(view: QuickBrickDefaultPlayerView, playerId: String) {
        view.playerId = playerId
    }

    @ReactProp(name = "accessibilityProps")
    fun setAccessibilityProps(view: QuickBrickDefaultPlayerView, props: ReadableMap) {
        // toHashMap copies the props into a plain map, so the view keeps no ReadableMap.
        view.accessibilityProps = props.toHashMap()
    }
}
