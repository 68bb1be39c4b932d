package com.calletro.reactnative

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/** The plugin module of the bridge package; it offers JavaScript no methods. */
class ReactNativePluginBridge(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    /**
     * JavaScript looks up the module by this name, so changing it breaks JS callers.
     */
    override fun getName(): String = "PluginBridge"
}
