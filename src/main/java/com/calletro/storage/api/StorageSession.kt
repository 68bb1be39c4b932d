/*
 * Backs the "session" entry of Storages, delegating each IStorage call to SessionStorage; unlike
 * the two local backends, this class is public.
 */
package com.calletro.storage.api

import com.calletro.session.SessionStorage

class StorageSession : IStorage {
    override fun set(key: String, value: String?, namespace: String) {
        SessionStorage.set(key, value, namespace)
    }

    override fun set(pairs: Map<String, String>, namespace: String) {
        // Pairs are written one at a time, so a failure partway through leaves the earlier pairs
        // stored.
        pairs.forEach {
            SessionStorage.set(it.key, it.value, namespace)
        }
    }

    override fun get(key: String, namespace: String): String? {
        return SessionStorage.get(key, namespace)

    }

    override fun getNamespace(namespace: String): Map<String, *>? {
        return SessionStorage.getNamespace(namespace)
    }

    override fun getNamespaces(): List<String> {
        return SessionStorage.getNamespaces()
    }


    override fun remove(key: String, namespace: String) {
        SessionStorage.remove(key, namespace)
    }

    override fun removeNamespace(namespace: String) {
        SessionStorage.removeNamespace(namespace)
    }
}
