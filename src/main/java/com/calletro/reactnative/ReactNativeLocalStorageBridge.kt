/*
 * Exposes local storage to JavaScript as LocalStorageBridge. Each @ReactMethod just calls the
 * ReactNativeStorageBridge method, which works on the local storage type and uses LocalStorage's
 * default namespace.
 */
package com.calletro.reactnative

import com.calletro.storage.LocalStorage
import com.calletro.storage.api.Storages
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod

/**
 * React Native module of local storage, registered by APReactNativeBridgePackage under its name.
 */
class ReactNativeLocalStorageBridge(reactContext: ReactApplicationContext) :
    ReactNativeStorageBridge(reactContext, Storages.StorageType.local, "LocalStorageBridge", LocalStorage.DEFAULT_NAMESPACE) {

    /**
     * The promise is the last parameter, so in JS this is an async call that resolves true once
     * the value is stored.
     */
    @ReactMethod
    override fun set(key: String, value: String, namespace: String?, promise: Promise) = super.set(key, value, namespace, promise)

    @ReactMethod
    override fun get(key: String, namespace: String?, promise: Promise) = super.get(key, namespace, promise)

    /**
     * Resolves true even when the key was absent, unless the storage throws.
     */
    @ReactMethod
    override fun remove(key: String, namespace: String?, promise: Promise) = super.remove(key, namespace, promise)

    @ReactMethod
    override fun getNamespace(namespace: String?, promise: Promise) = super.getNamespace(namespace, promise)
}
