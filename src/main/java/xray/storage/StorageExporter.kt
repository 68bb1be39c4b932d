/*
 * Copies storage contents into a nested map of storage, then namespace, then key to the value's
 * string form, for export. Each export call adds to the same map and returns this, so calls can be
 * chained. A key exported twice keeps the later value. Unknown storages, namespaces and items are
 * logged and skipped. toExportMap wraps the collected data with app source details.
 */
package xray.storage

import com.calletro.storage.api.IStorage
import com.calletro.storage.api.Storages
import com.calletro.util.APLogger
import com.calletro.util.AppContext
import com.calletro.util.OSUtil

class StorageExporter {
    private val tag = "Exporter"

    /**
     * Maps storage name to namespace name to item key to the stored value's toString().
     */
    private val exports = mutableMapOf<String, MutableMap<String, MutableMap<String, String>>>()

    private fun getOrCreateStorageMap(storage: String): MutableMap<String, MutableMap<String, String>> {
        return exports.getOrPut(storage) { mutableMapOf() }
    }

    private fun getOrCreateNamespaceMap(
        storageMap: MutableMap<String, MutableMap<String, String>>,
        namespace: String
    ): MutableMap<String, String> {
        return storageMap.getOrPut(namespace) { mutableMapOf() }
    }

    private fun findStorage(name: String): IStorage? {
        val storage = Storages.storages[name]
        if (storage != null) return storage
        APLogger.error(tag, "Storage $name does not exists")
        return null
    }

    private fun copyNamespace(
        storage: IStorage,
        storageMap: MutableMap<String, MutableMap<String, String>>,
        namespace: String
    ) {
        // The namespace table is created even when getNamespace returns null, which leaves an
        // empty entry in the export.
        val table = getOrCreateNamespaceMap(storageMap, namespace)

        storage.getNamespace(namespace)?.let { ns ->
            ns.forEach { (key, value) ->
                table[key] = value.toString()
            }
        }
    }

    fun exportAll(): StorageExporter {
        for (name in Storages.storages.keys) {
            exportStorage(name)
        }
        return this
    }

    fun exportStorage(storage: String): StorageExporter {
        val store = findStorage(storage)
        if (store != null) {
            val storageMap = getOrCreateStorageMap(storage)

            for (namespace in store.namespaces) {
                copyNamespace(store, storageMap, namespace)
            }
        }

        return this
    }

    fun exportNamespace(namespace: String, storage: String): StorageExporter {
        val store = findStorage(storage)
        if (store != null) {

            val ns = store.getNamespace(namespace)
            if (ns == null) {
                APLogger.error(tag, "Namespace $namespace does not exist")
            } else {
                // Unlike copyNamespace alone, this path creates no map entries when the namespace
                // is missing.
                val storageMap = getOrCreateStorageMap(storage)
                copyNamespace(store, storageMap, namespace)
            }
        }
        return this
    }

    fun exportItem(item: String, namespace: String, storage: String): StorageExporter {
        val store = findStorage(storage)
        if (store != null) {
            val ns = store.getNamespace(namespace)
            if (ns == null) {
                APLogger.error(tag, "Namespace $namespace does not exist")
            } else {
                val entry = ns[item]
                if (entry == null) {
                    APLogger.error(tag, "Item $namespace.$item does not exist")
                } else {
                    val storageMap = getOrCreateStorageMap(storage)
                    val table = getOrCreateNamespaceMap(storageMap, namespace)
                    // Example: exportItem("a", "ns", "s") adds only s → ns → a, and sibling items
                    // already exported stay in place.
                    table[item] = entry.toString()
                }
            }
        }
        return this
    }

    private fun buildSourceInfo() : Map<String, String> {
        return mapOf(
            "bundleIdentifier" to OSUtil.getPackageName(),
            "appVersion" to OSUtil.getAppVersion(AppContext.get()),
            "bundleName" to OSUtil.getApplicationName(),
            "appBuild" to OSUtil.getAppVersionCode(AppContext.get()).toString()
        )
    }

    /**
     * The "storages" entry refers to the live exports map rather than a copy, so later export
     * calls also change a map returned earlier.
     */
    fun toExportMap(): Map<String, Map<String, Any>> {
        return mapOf(
            "source" to buildSourceInfo(),
            "storages" to exports
        )
    }
}
