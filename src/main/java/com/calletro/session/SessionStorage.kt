package com.calletro.session

/**
 * In-memory key/value store that lives for one app session, keyed by namespace; calls without a
 * namespace use the default one.
 */
object SessionStorage {

    /**
     * Same value as LocalStorage.DEFAULT_NAMESPACE.
     */
    const val DEFAULT_NAMESPACE = "calletro.v2"

    /**
     * Insertion order is kept for namespaces and keys. Every access locks on this map.
     */
    private val namespaces = LinkedHashMap<String, MutableMap<String, String>>()

    /**
     * A null value removes the key, as SharedPreferences' putString does.
     */
    fun set(key: String, value: String?, namespace: String = DEFAULT_NAMESPACE) {
        synchronized(namespaces) {
            // Any set, even a removal, creates the namespace if absent, so getNamespace then
            // returns an empty map rather than null.
            val values = namespaces.getOrPut(namespace) { LinkedHashMap() }
            if (value == null) values.remove(key) else values[key] = value
        }
    }

    fun get(key: String, namespace: String = DEFAULT_NAMESPACE): String? =
        synchronized(namespaces) { namespaces[namespace]?.get(key) }

    /**
     * A copy of the namespace, or null when it does not exist.
     */
    fun getNamespace(namespace: String): Map<String, *>? =
        synchronized(namespaces) { namespaces[namespace]?.toMap() }

    fun getNamespaces(): List<String> = synchronized(namespaces) { namespaces.keys.toList() }

    fun remove(key: String, namespace: String) {
        // Removing from a missing namespace does nothing.
        synchronized(namespaces) { namespaces[namespace]?.remove(key) }
    }

    fun removeNamespace(namespace: String) {
        synchronized(namespaces) { namespaces.remove(namespace) }
    }
}
