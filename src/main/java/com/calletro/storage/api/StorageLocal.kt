/*
 * Backs the "local" entry of Storages: each IStorage call goes straight to the matching plain
 * LocalStorage method, with arguments and result passed through unchanged.
 */
package com.calletro.storage.api

import com.calletro.storage.LocalStorage

internal class StorageLocal : IStorage {
    override fun set(key: String, value: String?, namespace: String) {
        LocalStorage.set(key, value, namespace)
    }

    override fun set(pairs: Map<String, String>, namespace: String) {
        // The whole map goes to LocalStorage in one call rather than key by key.
        LocalStorage.set(pairs, namespace)
    }

    override fun get(key: String, namespace: String): String? {
        return LocalStorage.get(key, namespace)
    }

    override fun getNamespace(namespace: String): Map<String, *>? {
        return LocalStorage.getNamespace(namespace)
    }

    override fun getNamespaces(): List<String> {
        return LocalStorage.getNamespaces()
    }

    override fun remove(key: String, namespace: String) {
        LocalStorage.remove(key, namespace)
    }

    override fun removeNamespace(namespace: String) {
        LocalStorage.removeNamespace(namespace)
    }
}
