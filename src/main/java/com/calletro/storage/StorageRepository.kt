/*
 * A contract for string values stored by key inside named namespaces, which can be set singly or
 * in batches and removed by key or by whole namespace.
 */
package com.calletro.storage

/**
 * A namespaced key/value store.
 */
interface StorageRepository {
    fun getNamespaces(): List<String>
    fun removeNamespace(namespace: String)
    fun set(key: String, value: String?, namespace: String)
    fun set(pairs: Map<String, String>, namespace: String)
    fun get(key: String, namespace: String): String?
    fun getNamespace(namespace: String): Map<String, *>?
    fun remove(key: String, namespace: String)
}
