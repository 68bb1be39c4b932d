package com.calletro.reactnative

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/**
 * React Native module of session storage, registered by APReactNativeBridgePackage under [getName].
 */
class ReactNativeSessionStorageBridge(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName() = "SessionStorageBridge"
}
