package com.calletro.reactnative

import com.calletro.storage.LocalStorage
import com.calletro.storage.api.Storages
import com.facebook.react.bridge.ReactApplicationContext

/**
 * React Native module of local storage, registered by APReactNativeBridgePackage under its name.
 */
class ReactNativeLocalStorageBridge(reactContext: ReactApplicationContext) :
    ReactNativeStorageBridge(reactContext, Storages.StorageType.local, "LocalStorageBridge", LocalStorage.DEFAULT_NAMESPACE)
