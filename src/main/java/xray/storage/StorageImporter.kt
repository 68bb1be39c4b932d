/*
 * Writes JSON with the exporter's layout ("storages", then storage, then namespace, then key to
 * value) back into registered storages. Values are read with getString and stored as strings. When
 * merge is false, each imported namespace is removed before its keys are written; otherwise
 * existing keys not in the file remain. Missing storages or namespaces are logged and skipped.
 * confirmAndImport asks for confirmation first when the file's bundle identifier differs from the
 * app's.
 */
package xray.storage

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.calletro.storage.api.Storages
import com.calletro.util.APLogger
import com.calletro.util.OSUtil
import org.json.JSONObject
import xray.R

object StorageImporter {
    /**
     * Returns null after logging if either the top-level "storages" object or the named storage is
     * absent.
     */
    fun getStorageData(data: JSONObject, storage: String): JSONObject? {
        val storages = data.optJSONObject("storages")
        if (storages == null) {
            APLogger.error("Importer", "Storages data is missing")
            return null
        }

        val items = storages.optJSONObject(storage)
        if (items != null) {
            return items
        }
        APLogger.error("Importer", "Storage $storage data is missing")
        return null
    }

    fun `import`(data: JSONObject, merge: Boolean = true) {
        val storages = data.optJSONObject("storages")
        if (storages == null) {
            APLogger.error("Importer", "Storages data is missing")
            return
        }

        // Each storage in the file is passed to importStorage, which re-reads it from the full
        // data and logs and skips any storage that is not registered.
        storages.keys().forEach {
            importStorage(data, it, merge)
        }
    }

    fun importStorage(data: JSONObject, storage: String, merge: Boolean = true) {
        val store = Storages.storages[storage]
        if (store == null) {
            APLogger.error("Importer", "Storage $storage not registered")
            return
        }

        // The storage is checked as registered before the file's data for it is looked up.
        val items = getStorageData(data, storage) ?: return

        items.keys().forEach { namespace ->
            // getJSONObject throws if a namespace entry is not an object, aborting the rest of the
            // import; it is read before the namespace is cleared, so that namespace keeps its data.
            val namespaceObj = items.getJSONObject(namespace)
            if (!merge) {
                store.removeNamespace(namespace)
            }

            namespaceObj.keys().forEach { key ->
                val value = namespaceObj.getString(key)
                store.set(key, value, namespace)
            }
        }
    }

    fun importNamespace(data: JSONObject, storage: String, namespace: String, merge: Boolean = true) {
        val store = Storages.storages[storage]
        if (store == null) {
            APLogger.error("Importer", "Storage $storage not registered")
            return
        }

        val storageData = getStorageData(data, storage) ?: return

        val namespaceObj = storageData.optJSONObject(namespace)
        if (namespaceObj == null) {
            APLogger.error("Importer", "Namespace $namespace is not present in imported file in storage $storage")
            return
        }
        // Removal happens only after the namespace is found in the file, so a missing namespace
        // never clears existing data.
        if (!merge) {
            store.removeNamespace(namespace)
        }

        namespaceObj.keys().forEach { key ->
            val value = namespaceObj.getString(key)
            store.set(key, value, namespace)
        }
    }

    /**
     * With no "source" object, or with a matching bundle id, function runs immediately. On a
     * mismatch it runs only if the dialog's positive button is pressed.
     */
    fun confirmAndImport(activity: Activity, json: JSONObject, function: () -> Unit) {
        val source = json.optJSONObject("source")
        if (source != null) {
            // getString throws when "source" lacks bundleIdentifier, so neither the dialog nor
            // function is reached.
            val importBundle = source.getString("bundleIdentifier")
            if (importBundle != OSUtil.getPackageName()) {
                AlertDialog.Builder(activity)
                    .setTitle("Application mismatch")
                    .setMessage("You are importing data for bundle $importBundle while app bundle id is ${OSUtil.getPackageName()}. Please make sure if its a correct file before proceeding")
                    .setPositiveButton(R.string.xray_btn_share_target_file) { _, _ ->  function()}
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
                return
            }
        }
        function()
    }


}
