/*
 * Sends each public call to one of two SharedPreferences repositories chosen by storage type: the
 * plain methods go to the local repository and the Secure methods to the secure one. Each access
 * looks up the repository for the current application context again and caches it per type. The
 * two repositories differ only in registry name, storage type and a file-name prefix; the
 * namespace handling comes from SharedPreferencesRepositoryBase.
 */
package com.calletro.storage

import android.content.Context
import android.content.SharedPreferences
import com.calletro.storage.api.Storages
import com.calletro.util.AppContext

/**
 * Persistent namespaced storage on SharedPreferences, in a plain and a secure variant kept in
 * separate files; calls without a namespace use the default one.
 */
object LocalStorage {

    /**
     * SessionStorage uses the same string as its default namespace, but the two stores stay
     * separate.
     */
    const val DEFAULT_NAMESPACE = "calletro.v2"

    /**
     * Read and written only while holding its own monitor in repository; it keeps at most one
     * repository per type.
     */
    private val repositories = HashMap<Storages.StorageType, SharedPreferencesRepositoryBase>()

    /**
     * The repository on the current application context; a new context (a new application, as in
     * each test) gets a fresh one.
     */
    private fun repository(type: Storages.StorageType): SharedPreferencesRepositoryBase =
        synchronized(repositories) {
            // AppContext.get is read on every call, so a changed context is picked up at the next
            // access.
            val context = AppContext.get()
            // This is an identity comparison: a context that is a different object always gets a
            // new repository, which replaces the cached one.
            repositories[type]?.takeIf { it.context === context }
                ?: (if (type == Storages.StorageType.secure) SecureRepository(context) else LocalRepository(context))
                    .also { repositories[type] = it }
        }

    /**
     * These are getters rather than stored values, so every call goes through repository and its
     * context check.
     */
    private val local get() = repository(Storages.StorageType.local)
    private val secure get() = repository(Storages.StorageType.secure)

    fun set(key: String, value: String?, namespace: String = DEFAULT_NAMESPACE) = local.set(key, value, namespace)
    /**
     * Unlike the single-key set, the pairs overload has no default namespace.
     */
    fun set(pairs: Map<String, String>, namespace: String) = local.set(pairs, namespace)
    fun get(key: String, namespace: String = DEFAULT_NAMESPACE): String? = local.get(key, namespace)
    fun getNamespace(namespace: String): Map<String, *>? = local.getNamespace(namespace)
    fun getNamespaces(): List<String> = local.getNamespaces()
    fun remove(key: String, namespace: String) = local.remove(key, namespace)
    fun removeNamespace(namespace: String) = local.removeNamespace(namespace)

    /**
     * Every secure call takes an explicit namespace; none falls back to DEFAULT_NAMESPACE.
     */
    fun setSecure(key: String, value: String?, namespace: String) = secure.set(key, value, namespace)
    fun setSecure(pairs: Map<String, String>, namespace: String) = secure.set(pairs, namespace)
    fun getSecure(key: String, namespace: String): String? = secure.get(key, namespace)
    fun getSecureNamespace(namespace: String): Map<String, *>? = secure.getNamespace(namespace)
    fun getSecureNamespaces(): List<String> = secure.getNamespaces()
    fun removeSecure(key: String, namespace: String) = secure.remove(key, namespace)
    fun removeSecureNamespace(namespace: String) = secure.removeNamespace(namespace)

    private class LocalRepository(context: Context) : SharedPreferencesRepositoryBase(context) {
        override fun getRegistryName() = "storage_local_registry"
        override fun getStorageType() = Storages.StorageType.local
        override fun getPreferences(name: String): SharedPreferences =
            context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    /**
     * Its own registry and file names keep it apart from the plain repository.
     */
    private class SecureRepository(context: Context) : SharedPreferencesRepositoryBase(context) {
        override fun getRegistryName() = "storage_secure_registry"
        override fun getStorageType() = Storages.StorageType.secure
        /**
         * The prefix gives the secure file of a namespace a different name from the plain file of
         * the same namespace.
         */
        override fun getFileName(namespace: String) = "secure_" + super.getFileName(namespace)
        override fun getPreferences(name: String): SharedPreferences =
            context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }
}
