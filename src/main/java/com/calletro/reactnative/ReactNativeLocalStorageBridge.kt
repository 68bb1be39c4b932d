package com.calletro.reactnative

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/**
 * React Native module of local storage, registered by APReactNativeBridgePackage under [getName].
 */
class ReactNativeLocalStorageBridge(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName() = "LocalStorageBridge"
}
