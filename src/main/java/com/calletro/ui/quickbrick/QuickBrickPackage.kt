/*
 * React Native asks this package for its native modules and view managers. Each factory call
 * builds new instances and passes the application context to every module and to the
 * focus-deactivator manager.
 */
package com.calletro.ui.quickbrick

import com.calletro.quickbrickplayerplugin.react.QuickBrickDefaultPlayerViewManager
import com.calletro.ui.quickbrick.components.ChildrenFocusDeactivatorManager
import com.calletro.ui.quickbrick.modules.ReactNativeAppLoaderBridge
import com.calletro.ui.quickbrick.modules.ReactNativeProfilerBridge
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import iap.bridge.CalletroIAPBridge

/**
 * The UI layer's modules and native views, beside APReactNativeBridgePackage's bridges.
 */
class QuickBrickPackage : ReactPackage {

    /**
     * The IAP bridge is registered here, so JS reaches CalletroIAPBridge under the name its
     * getName returns.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = listOf(
        ReactNativeAppLoaderBridge(reactContext),
        ReactNativeProfilerBridge(reactContext),
        CalletroIAPBridge(reactContext)
    )

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = listOf(
        ChildrenFocusDeactivatorManager(reactContext),
        QuickBrickDefaultPlayerViewManager()
    )
}
