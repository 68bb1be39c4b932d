/*
 * Registers this app's native modules with React Native: every call to createNativeModules builds
 * seven new bridge modules sharing one ReactApplicationContext, and createViewManagers returns
 * none.
 */
package com.calletro.reactnative

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class APReactNativeBridgePackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        // Each module gets the same context, so they all live and die with one React instance.
        return listOf(
                ReactNativePluginBridge(reactContext),
                ReactNativePushBridge(reactContext),
                ReactNativeSessionStorageBridge(reactContext),
                ReactNativeLocalStorageBridge(reactContext),
                ReactNativePluginManagerBridge(reactContext),
                ReactNativeOfflineAssetsBridge(reactContext),
                ReactNativeEventBusBridge(reactContext)
        )
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        // No native UI components are exposed; only the non-view modules above.
        return emptyList()
    }
}
