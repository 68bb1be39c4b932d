package com.calletro.reactnative

import com.calletro.session.SessionStorage
import com.calletro.storage.api.Storages
import com.facebook.react.bridge.ReactApplicationContext

/**
 * React Native module of session storage, registered by APReactNativeBridgePackage under its name.
 */
class ReactNativeSessionStorageBridge(reactContext: ReactApplicationContext) :
    ReactNativeStorageBridge(reactContext, Storages.StorageType.session, "SessionStorageBridge", SessionStorage.DEFAULT_NAMESPACE)
