/*
 * Backs the "secure" entry of Storages: each IStorage call maps one-to-one onto the secure-named
 * LocalStorage counterpart, so this data goes through separate methods from StorageLocal's.
 */
package com.calletro.storage.api

import com.calletro.storage.LocalStorage

internal class StorageLocalSecure : IStorage {
    override fun set(key: String, value: String?, namespace: String) {
        LocalStorage.setSecure(key, value, namespace)
    }

    override fun set(pairs: Map<String, String>, namespace: String) {
        LocalStorage.setSecure(pairs, namespace)
    }

    override fun get(key: String, namespace: String): String? {
        return LocalStorage.getSecure(key, namespace)
    }

    override fun getNamespace(namespace: String): Map<String, *>? {
        return LocalStorage.getSecureNamespace(namespace)
    }

    override fun getNamespaces(): List<String> {
        // Lists only what getSecureNamespaces reports, not the plain local namespaces.
        return LocalStorage.getSecureNamespaces()
    }

    override fun remove(key: String, namespace: String) {
        LocalStorage.removeSecure(key, namespace)
    }

    override fun removeNamespace(namespace: String) {
        LocalStorage.removeSecureNamespace(namespace)
    }
}
