package com.calletro.reactnative

import com.calletro.reactnative.utils.obj2rn.ReactNativeSerializer
import com.calletro.storage.api.Storages
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/**
 * The methods JavaScript calls on a storage module: one storage of [Storages], JS module [name].
 * A call without a namespace uses [defaultNamespace]; every call settles its promise, and a
 * failure rejects it. React Native reads `@ReactMethod`s declared on the module's own class, so
 * each module declares them and hands on to these.
 */
abstract class ReactNativeStorageBridge(
    reactContext: ReactApplicationContext,
    private val type: Storages.StorageType,
    private val name: String,
    private val defaultNamespace: String
) : ReactContextBaseJavaModule(reactContext) {

    override fun getName() = name

    /**
     * Looked up on every call. getValue throws if the type is not registered, and settle turns
     * that into a rejected promise.
     */
    private val storage get() = Storages.storages.getValue(type.id)

    /**
     * Only Exceptions are caught; a thrown Error propagates, and the promise is then not settled
     * here.
     */
    private fun settle(promise: Promise, action: () -> Any?) {
        try {
            promise.resolve(action())
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    open fun set(key: String, value: String, namespace: String?, promise: Promise) =
        settle(promise) { storage.set(key, value, namespace ?: defaultNamespace).let { true } }

    /** Resolves null for a missing key. */
    open fun get(key: String, namespace: String?, promise: Promise) =
        settle(promise) { storage.get(key, namespace ?: defaultNamespace) }

    open fun remove(key: String, namespace: String?, promise: Promise) =
        settle(promise) { storage.remove(key, namespace ?: defaultNamespace).let { true } }

    /** Resolves the namespace's entries as a map, or null when it does not exist. */
    open fun getNamespace(namespace: String?, promise: Promise) =
        settle(promise) { ReactNativeSerializer.toRN(storage.getNamespace(namespace ?: defaultNamespace)) }
}
