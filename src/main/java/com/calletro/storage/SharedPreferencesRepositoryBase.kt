/*
 * Keeps string key-value data in separate SharedPreferences files, one per namespace, with the
 * file name taken from getFileName. A namespace file is marked by storing its own name under the
 * ".namespace" key, and a registry file maps each created namespace to its file name, so
 * namespaces from earlier runs can be listed. Opened files are cached in a map, and every access
 * to that map is synchronized on it. The class registers itself as change listener on each cached
 * file, so each put or remove in a namespace posts a StorageEvents event tagged with the namespace
 * and storage type.
 */
package com.calletro.storage

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.calletro.storage.api.Storages
import com.calletro.storage.api.events.StorageEvents
import util.HashUtil

/**
 * store shared preferences in a single namespace (or a group)
 *
 * shared preferences are stored with integrated access to storage api,
 * which enables filtering key's events by key or namespace
 *
 */
abstract class SharedPreferencesRepositoryBase(val context: Context) : StorageRepository,
    SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Cache of opened namespace files by namespace name; holding this lock also serializes
     * namespace creation, lookup and removal.
     */
    private val namespaces: HashMap<String, SharedPreferences> = hashMapOf()
    /**
     * Registry maps each created namespace name to its file name, so namespaces of earlier runs are
     * listed too; opened lazily on first use.
     */
    private val registry by lazy { getPreferences(getRegistryName()) }

    companion object {
        /**
         * Marker key that holds the namespace name inside its file; its presence tells a namespace
         * file from an unmarked one, and the listener reads it to tag events.
         */
        private const val NAMESPACE_NAME_TAG = ".namespace"
        private const val TAG = "SharedPreferencesRepositoryBase"
    }

    /**
     * Opened through getPreferences as the registry, whose keys are namespace names and whose
     * values are file names.
     */
    abstract fun getRegistryName(): String
    /**
     * Reported with every event this class posts.
     */
    abstract fun getStorageType(): Storages.StorageType

    /**
     * get preferences instance
     *
     * @param name preferences name
     */
    abstract fun getPreferences(name: String): SharedPreferences

    /**
     * Returns the cached file, or opens it and caches it and registers the listener only when it
     * carries the marker; it writes no marker or registry entry, so probing an unknown namespace
     * never creates it.
     */
    private fun getExistingNamespace(namespace: String): SharedPreferences? {
        var preferences: SharedPreferences
        synchronized(namespaces) {
            preferences =
                namespaces[namespace] ?: getPreferences(getFileName(namespace)).run {
                    if (this.contains(NAMESPACE_NAME_TAG)) {
                        this.also {
                            namespaces[namespace] = it
                            it.registerOnSharedPreferenceChangeListener(this@SharedPreferencesRepositoryBase)
                        }
                    } else {
                        // This return leaves the whole function from inside the inline run block,
                        // releasing the lock and yielding null.
                        return null
                    }
                }
        }
        return preferences
    }

    /**
     * Reads registry keys rather than the cache, so namespaces created in earlier runs are listed
     * even before they are opened.
     */
    override fun getNamespaces(): List<String> {
        synchronized(namespaces) {
            return registry.all.keys.toList()
        }
    }

    /**
     * On a cache miss this opens the hashed file and, if the marker is absent, writes the marker
     * and a registry entry before caching. Example: "auth" opens getFileName("auth"), stores
     * ".namespace" = "auth" there and "auth" = that file name in the registry.
     */
    fun getOrCreateNamespace(namespace: String): SharedPreferences {
        var preferences: SharedPreferences
        synchronized(namespaces) {
            preferences =
                namespaces[namespace] ?: getFileName(namespace).run {
                    val preferences = getPreferences(this)
                    if (!preferences.contains(NAMESPACE_NAME_TAG)) {
                        preferences.edit().putString(NAMESPACE_NAME_TAG, namespace).apply()
                        registry.edit().putString(namespace, this).apply()
                    }
                    // Kotlin's scope function, returning the preferences after caching them and
                    // registering the listener; it is not an editor commit.
                    preferences.apply {
                        namespaces[namespace] = this
                        registerOnSharedPreferenceChangeListener(this@SharedPreferencesRepositoryBase)
                    }
                }
        }
        return preferences
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // A null key names no single entry, so no event can be posted for it.
        if (key == null) return
        val namespace = sharedPreferences.getString(NAMESPACE_NAME_TAG, null)
        // Files without the marker give a null namespace and post nothing.
        if (namespace != null) {
            // Presence of the key after the change tells a write from a removal. The !! relies on
            // every stored value being a String; putString with null removes the key, so that case
            // lands in the removed branch.
            if (sharedPreferences.contains(key)) {
                StorageEvents.postKeyChanged(
                    key,
                    namespace,
                    getStorageType(),
                    sharedPreferences.getString(key, null)!!
                )
            } else {
                StorageEvents.postKeyRemoved(key, namespace, getStorageType())
            }
        }
    }

    /**
     * Drops the cache and registry entries and the file, then posts the removed event even if the
     * namespace never existed.
     */
    override fun removeNamespace(namespace: String) {
        synchronized(namespaces) {
            namespaces.remove(namespace)
            registry.edit().remove(namespace).apply()
            val fileName = getFileName(namespace)
            // deleteSharedPreferences exists only from API 24; older versions clear the file's
            // entries instead, and only when it is marked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                context.deleteSharedPreferences(fileName)
            } else {
                getPreferences(fileName).run {
                    if (this.contains(NAMESPACE_NAME_TAG)) {
                        this.edit().clear().apply()
                    }
                }
            }
            StorageEvents.postNamespaceRemoved(namespace, getStorageType())
        }
    }

    override fun set(key: String, value: String?, namespace: String) {
        // Creates the namespace on demand; a null value removes the key.
        getOrCreateNamespace(namespace).edit().putString(key, value).apply()
    }

    override fun set(pairs: Map<String, String>, namespace: String) {
        // All pairs go through one editor and one apply, while the listener still sees one change
        // per key.
        getOrCreateNamespace(namespace).edit().run {
            pairs.forEach {
                putString(it.key, it.value)
            }
            apply()
        }
    }

    override fun get(key: String, namespace: String): String? {
        // Reading also creates the namespace, adding its marker and registry entry.
        return getOrCreateNamespace(namespace).getString(key, null)
    }

    /**
     * Open so subclasses can choose file names; the default hashes the namespace, so any string
     * maps to a fixed-length name.
     */
    open fun getFileName(namespace: String): String {
        return HashUtil.md5(namespace)
    }

    override fun getNamespace(namespace: String): Map<String, *>? {
        // Unlike get this never creates the namespace, and the returned map includes the marker
        // entry.
        return getExistingNamespace(namespace)?.all
    }

    override fun remove(key: String, namespace: String) {
        // Removal also creates the namespace if it is missing.
        getOrCreateNamespace(namespace).apply { edit().remove(key).apply() }
    }
}
