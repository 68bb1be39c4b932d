/*
 * A React Native module exposes file loading and layout switching to JavaScript, and every call
 * answers through a Promise. getFile turns a string key into a RequestedFileType and answers some
 * types directly. The others go to fetchByType, which picks a URL and cache key for the active
 * layout and passes them to fetchFile. fetchFile serves the LoaderCache entry when offline and
 * otherwise fetches on an IO coroutine. switchLayout loads the new layout's files in parallel and
 * writes the layout ID to SessionStorage only if all of them load, and getActiveLayoutId reads
 * that ID for later fetches.
 */
package com.calletro.ui.quickbrick.modules

import com.calletro.loader.LoaderCache
import com.calletro.plugin_manager.PluginManager
import com.calletro.session.SessionStorage
import com.calletro.storage.LocalStorage
import com.calletro.ui.loaders.AppDataLoader
import com.calletro.util.APConnectivity
import com.calletro.util.APLogger
import com.calletro.util.AppData
import com.calletro.zapp.model.APAppMetaData
import com.calletro.zapp.quickbrick.loader.DataLoader
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The context is kept by the base class as reactApplicationContext, which fetchFile uses to check
 * connectivity.
 */
class ReactNativeAppLoaderBridge(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    /**
     * JavaScript finds this module in the React Native module registry under this name.
     */
    override fun getName() = NAME

    companion object {
        private const val NAME = "AppLoaderBridge"
        private const val TAG = "AppLoaderBridge"

        /**
         * These strings are the values JavaScript passes as the type argument of getFile.
         */
        const val KEY_LAYOUT_TYPE = "layout"
        const val KEY_CELL_STYLES_TYPE = "cellStyles"
        const val KEY_PRESETS_MAPPING_TYPE = "presetsMapping"
        const val KEY_PLUGIN_CONFIGURATIONS_TYPE = "pluginConfigurations"
        const val KEY_REMOTE_CONFIGURATION_TYPE = "remoteConfigurations"
        const val KEY_PIPES_ENDPOINT_TYPE = "pipesEndpoints"
        const val KEY_STYLES_TYPE = "styles"
    }

    enum class RequestedFileType(val key: String) {
        Layout(KEY_LAYOUT_TYPE),
        CellStyles(KEY_CELL_STYLES_TYPE),
        PresetsMapping(KEY_PRESETS_MAPPING_TYPE),
        PluginConfigurations(KEY_PLUGIN_CONFIGURATIONS_TYPE),
        RemoteConfiguration(KEY_REMOTE_CONFIGURATION_TYPE),
        PipesEndpoint(KEY_PIPES_ENDPOINT_TYPE),
        Styles(KEY_STYLES_TYPE),
        ;

        companion object {
            /**
             * The search is linear and case-sensitive, so "Layout" does not match "layout"; any
             * unknown key gives null.
             */
            fun fromKeyToType(key: String): RequestedFileType? {
                for (type in values()) {
                    if (type.key == key) {
                        return type
                    }
                }
                return null
            }
        }
    }

    /**
     * JavaScript calls getFile with a key such as "layout"; the promise resolves with the file
     * content as a string or rejects with TAG as its code.
     */
    @ReactMethod
    fun getFile(type: String, map: ReadableMap? = null, promise: Promise) {
        // An unsupported key rejects at once and returns, so the when below always has a known
        // type.
        val requestedType = RequestedFileType.fromKeyToType(type) ?: run {
            val message = "Requested type $type is not supported or missing"
            APLogger.error(TAG, message)
            promise.reject(TAG, message)
            return
        }

        when (requestedType) {
            RequestedFileType.PluginConfigurations -> {
                // Plugin configurations come straight from PluginManager, with no network or cache
                // lookup.
                promise.resolve(PluginManager.getInstance().configurationsJson)
            }

            RequestedFileType.RemoteConfiguration -> {
                // use the already loaded remote config if present, otherwise fetch it
                val remoteConfig = AppData.getRemoteConfigurationJson()
                // An empty string counts as missing, so an empty loaded config is fetched again
                // from its URL, which fetchByType also uses as its cache key.
                if (remoteConfig.isNullOrEmpty().not()) {
                    promise.resolve(remoteConfig)
                } else {
                    fetchByType(requestedType, promise)
                }
            }

            RequestedFileType.Styles -> {
                // Styles is no longer supported so just resolve empty data
                APLogger.error(TAG, "Requested type $type is deprecated, returning empty data")
                // The promise resolves with an empty JSON object rather than rejecting, so callers
                // still receive parseable JSON.
                promise.resolve("{}")
            }

            else -> {
                // This branch covers Layout, CellStyles, PresetsMapping and PipesEndpoint.
                fetchByType(requestedType, promise)
            }
        }
    }

    /**
     * Switches the active layout by fetching new layout files and caching them.
     *
     * <ol>
     * <li>Fetches layout.json + cell_styles.json for the new layout, and presets_mapping.json when the layout has a super component</li>
     * <li>On success, writes the ID to session storage</li>
     * </ol>
     */
    private fun fetchNewLayoutFiles(layoutId: String, promise: Promise) {
        APLogger.info(TAG, "Layout switch requested: $layoutId")
        // The bridge method returns at once, and the promise is settled later from an IO thread.
        GlobalScope.launch(Dispatchers.IO) {
            // Both async children write this flag, and they only ever set it to false, so a
            // failure in either one marks the whole switch as failed.
            var isAllSucceed = true
            try {
                // coroutineScope waits for both children, and if either throws, the other is
                // cancelled and the exception reaches the catch below.
                coroutineScope {
                    val jobs = listOf(
                        // Fetch layout json for the requested layoutId
                        async {
                            val layoutData = AppDataLoader.loadLayoutJson(layoutId)
                            if (layoutData.isNotEmpty()) {
                                val jsonObject = JSONObject(layoutData)
                                // The presets mapping is loaded only when the layout has a super
                                // component, and only after the layout itself has loaded, within
                                // the same child.
                                if (AppDataLoader.hasSuperComponent(jsonObject)) {
                                    APLogger.debug(TAG, "Layout has super component, loading presets mapping")
                                    // Fetch the presets mapping json that may be referenced in the layout json
                                    val presetsMappingData = AppDataLoader.loadPresetsMappingJson(layoutId)
                                    // For the presets mapping, a null result also counts as a
                                    // failure, while the layout and cell styles checks test only
                                    // for emptiness.
                                    if (presetsMappingData.isNullOrEmpty()) {
                                        APLogger.error(TAG, "Failed to load switched presets_mapping.json")
                                        isAllSucceed = false
                                    }
                                }
                            } else {
                                APLogger.error(TAG, "Failed to load switched layout.json")
                                isAllSucceed = false
                            }
                        },
                        // Fetch cell styles json for the requested layoutId
                        async {
                            val cellStyleData = AppDataLoader.loadCellStylesJson(layoutId)
                            if (cellStyleData.isEmpty()) {
                                APLogger.error(TAG, "Failed to load switched cell_styles.json")
                                isAllSucceed = false
                            }
                        },
                    )
                    jobs.awaitAll()
                }

                // Session storage changes only on full success, so a failed switch leaves
                // getActiveLayoutId pointing at the previous layout.
                if (isAllSucceed) {
                    SessionStorage.set("rivers_configuration_id", layoutId)
                    // getCurrentLayoutIdFromStorage reads this key, so later getFile calls for
                    // layout files use the new ID.
                    SessionStorage.set("active_layout_id", layoutId)
                    APLogger.info(TAG, "Switched layout to $layoutId")
                    promise.resolve(true)
                } else {
                    promise.reject(TAG, "Failed to get switched layout files for layoutId $layoutId")
                }
            } catch (e: Exception) {
                val errorMessage = "Failed to get switched layout files for layoutId $layoutId"
                APLogger.error(TAG, errorMessage, e)
                promise.reject(TAG, errorMessage, e)
            }
        }
    }

    // -------------------------------------------
    // region remote file fetching logic
    // -------------------------------------------
    /**
     * Fetch file by type, either from cache or from network based on the type.
     */
    private fun fetchByType(
        type: RequestedFileType,
        promise: Promise,
    ) {
        // This default survives only for PresetsMapping, because every other branch that returns a
        // URL overwrites it.
        var alternateKey: String? = AppDataLoader.CACHE_KEY_PRESETS_MAPPING

        val url =
            when (type) {
                RequestedFileType.Layout -> {
                    alternateKey = AppDataLoader.CACHE_KEY_LAYOUT
                    AppDataLoader.getLayoutJsonUrl(getActiveLayoutId())
                }

                RequestedFileType.PresetsMapping -> {
                    // Check for the dummy preset mapping
                    val cachedDummyPresets = LoaderCache.default.getCached(AppDataLoader.CACHE_KEY_PRESETS_MAPPING)
                    // A cached entry carrying the dummy etag marks a layout without a presets
                    // mapping, so its value is resolved without any network request.
                    if (cachedDummyPresets != null && AppDataLoader.DUMMY_ETAG == cachedDummyPresets.etag) {
                        APLogger.debug(
                            TAG,
                            "Dummy preset mapping found, layout does not have one, returning empty value",
                        )
                        promise.resolve(cachedDummyPresets.value)
                        return
                    }

                    // The presets mapping, layout and cell styles URLs all depend on the active
                    // layout ID.
                    APAppMetaData.buildPresetsMappingUrl(getActiveLayoutId())
                }

                RequestedFileType.CellStyles -> {
                    alternateKey = AppDataLoader.CACHE_KEY_CELL_STYLES
                    APAppMetaData.buildCellStylesUrl(getActiveLayoutId())
                }

                RequestedFileType.RemoteConfiguration -> {
                    alternateKey = null
                    DataLoader.getRemoteConfigurationUrl()
                }

                RequestedFileType.PipesEndpoint -> {
                    alternateKey = AppDataLoader.CACHE_KEY_ENDPOINTS
                    // The pipes endpoint URL is built from a fixed file name and does not depend
                    // on the layout.
                    APAppMetaData.buildPipesEndpointUrl("endpoints.json")
                }

                // should never be called as these types are not fetched after launch
                else -> {
                    // getFile handles Styles and PluginConfigurations itself, so this branch runs
                    // only if fetchByType is called with one of them from somewhere else.
                    val errorMessage = "requested type $type should not be fetched after launch"
                    APLogger.error(TAG, errorMessage)
                    promise.reject(TAG, errorMessage)
                    return
                }
            }

        // A null key means the URL itself serves as the cache key, as for remote configuration, so
        // its offline copy is keyed per URL.
        fetchFile(url, promise, alternateKey ?: url)
    }

    /**
     * Fetch file from network when connected, otherwise resolve the cached value stored under the key.
     * Rejects if there is no internet connection and nothing is cached for the key.
     */
    private fun fetchFile(
        url: String,
        promise: Promise,
        key: String,
    ) {
        // The offline path runs on the calling thread and only reads the cache, so for example an
        // offline Layout request returns whatever is stored under CACHE_KEY_LAYOUT.
        if (APConnectivity.isConnected(reactApplicationContext).not()) {
            val cachedEntry = LoaderCache.default.getCached(key)
            if (cachedEntry == null) {
                APLogger.error(TAG, "No cached file found for $key and no internet connection")
                promise.reject(TAG, "No cached file found for $key and no internet connection")
            } else {
                APLogger.debug(TAG, "Returning cached file for $key")
                promise.resolve(cachedEntry.value)
            }
            return
        }

        GlobalScope.launch(Dispatchers.IO) {
            try {
                coroutineScope {
                    // Any exception from the fetch is caught below and rejects the promise with
                    // the exception attached.
                    val result = LoaderCache.default.fetch(url, key)
                    // An empty body counts as a failure, so JavaScript never receives an empty
                    // string from this path.
                    if (result.value.isEmpty()) {
                        val errorMessage = "not possible to get requested file for url $url"
                        APLogger.error(TAG, errorMessage)
                        promise.reject(TAG, errorMessage)
                    } else {
                        promise.resolve(result.value)
                    }
                }
            } catch (e: Exception) {
                val errorMessage = "Failed to get requested file for url $url"
                APLogger.error(TAG, errorMessage, e)
                promise.reject(TAG, errorMessage, e)
            }
        }
    }

    // -------------------------------------------
    // endregion remote file fetching logic
    // -------------------------------------------

    // -------------------------------------------
    // region layout id logic
    // -------------------------------------------
    private fun getActiveLayoutId(): String {
        // The ID is resolved in order: the session's active_layout_id, then local storage's
        // default_layout_id, then the app's riversConfigurationId property.
        return getCurrentLayoutIdFromStorage()
            ?: getDefaultLayoutIdFromStorage()
            ?: AppData.getProperty("riversConfigurationId")
    }

    @ReactMethod
    fun getCurrentLayoutId(promise: Promise) {
        // Because of the fallback below, this resolves with the default layout ID when no switch
        // has happened, and with null only when both are absent.
        promise.resolve(getCurrentLayoutIdFromStorage())
    }

    @ReactMethod
    fun getDefaultLayoutId(promise: Promise) {
        promise.resolve(getDefaultLayoutIdFromStorage())
    }

    /**
     * Fetch the current layout id from session storage, falling back to the default layout id.
     */
    private fun getCurrentLayoutIdFromStorage(): String? {
        // The session value is cleared or kept by SessionStorage; only switchLayout writes it
        // here.
        return SessionStorage.get("active_layout_id") ?: getDefaultLayoutIdFromStorage()
    }

    /**
     * Default layout id as stored in local storage; logs an error when it is missing.
     */
    private fun getDefaultLayoutIdFromStorage(): String? {
        // A missing or empty value is logged, but an empty string is still returned, and because
        // it is non-null it ends the elvis chains that call this method.
        return LocalStorage.get("default_layout_id").also {
            if (it.isNullOrEmpty()) {
                APLogger.error(TAG, "default_layout_id key is not in local storage, please update app in Zapp")
            }
        }
    }
    // -------------------------------------------
    // endregion layout id logic
    // -------------------------------------------

    @ReactMethod
    fun switchLayout(layoutId: String, map: ReadableMap? = null, promise: Promise) {
        // On success the promise resolves with true rather than with file content; JavaScript then
        // requests the files through getFile.
        fetchNewLayoutFiles(layoutId, promise)
    }
}
