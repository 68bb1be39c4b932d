package com.calletro.reactnative

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/**
 * React Native module of offline assets, registered by APReactNativeBridgePackage under [getName].
 */
class ReactNativeOfflineAssetsBridge(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    /**
     * JS finds the module by this name; the module declares no methods.
     */
    override fun getName() = "OfflineAssetsBridge"
}
