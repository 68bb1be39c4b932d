/*
 * Fetches the endpoints, layout, cell styles and presets mapping JSON through LoaderCache.default,
 * driven by the DataLoader callbacks. initialize registers LayoutLoader as the delegate. Its
 * onStart caches the endpoints, and onRemoteConfigurationAvailable picks a layout id from
 * general_settings, records it in LocalStorage and SessionStorage, then fetches the three layout
 * documents concurrently. When no id is found, a fallback loads the default layout file and takes
 * the id from inside it. When no mapping applies, "{}" is cached under the presets mapping key so
 * the key still has a value.
 */
package com.calletro.ui.loaders

import android.content.Context
import com.calletro.loader.LoaderCache
import com.calletro.session.SessionStorage
import com.calletro.storage.LocalStorage
import com.calletro.util.APLogger
import com.calletro.util.AppData
import com.calletro.util.OSUtil
import com.calletro.util.exception.APException
import com.calletro.zapp.model.APAppMetaData
import com.calletro.zapp.quickbrick.loader.DataLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

object AppDataLoader {

    /**
     * Result of selectDefaultLayout. hasPresetsMapping is true only when general_settings contains
     * the presets mapping url key for the chosen device type (tablet or mobile).
     */
    data class SelectedLayout(
        val id: String,
        val isTablet: Boolean,
        val hasPresetsMapping: Boolean,
    )

    private const val TAG = "AppDataLoader"
    private const val DEFAULT_TABLET_LAYOUT = "tablet_layout"
    private const val DEFAULT_MOBILE_LAYOUT = "layout"

    /**
     * LoaderCache keys for each fetched document; the remote-config path and the fallback path
     * write to the same keys.
     */
    const val CACHE_KEY_LAYOUT = "default_layout_id_layout"
    const val CACHE_KEY_CELL_STYLES = "default_layout_id_cell_style"
    const val CACHE_KEY_PRESETS_MAPPING = "default_layout_id_presets_mapping"
    const val CACHE_KEY_ENDPOINTS = "endpoints"

    /**
     * Etag stored with the locally built "{}" presets mapping, because that content has no server
     * etag.
     */
    const val DUMMY_ETAG = "dummy"

    @JvmStatic
    fun initialize(context: Context) = DataLoader.initialize(context, LayoutLoader())

    class LayoutLoader : DataLoader.IDataLoaderDelegate {

        override fun onStart() {
            // Failures are only logged, so a missing endpoints file never stops the DataLoader
            // start sequence.
            try {
                loadPipesEndpointJson()
            } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
                APLogger.error(TAG, "Failed to cache endpoints json", e)
            }
        }

        override fun onRemoteConfigurationAvailable(remoteConfig: JSONObject) {
            // runBlocking holds the calling thread until every fetch finishes. coroutineScope
            // makes a failing child cancel its siblings and rethrow into the catch below.
            runBlocking {
                try {
                    coroutineScope {
                        val layoutSelection = selectDefaultLayout(remoteConfig)
                        // A null selection or an empty id sends control to the fallback, which
                        // reads the id from the default layout file.
                        if (layoutSelection == null || layoutSelection.id.isEmpty()) {
                            APLogger.warn(TAG, "Default layout id is missing, caching back compat file")
                            loadBackCompatFlow(this)
                        } else {
                            val id = layoutSelection.id
                            // The three fetches run concurrently; awaitAll rethrows the first
                            // failure, which the outer catch logs.
                            awaitAll(
                                async { loadLayoutJson(id) },
                                async { loadCellStylesJson(id) },
                                async {
                                    if (layoutSelection.hasPresetsMapping) {
                                        loadPresetsMappingJson(id)
                                    } else {
                                        APLogger.debug(
                                            TAG,
                                            "Preset mapping not present",
                                        )
                                        LoaderCache.default.cache(CACHE_KEY_PRESETS_MAPPING, "{}", DUMMY_ETAG)
                                        null
                                    }
                                },
                            )
                            APLogger.debug(TAG, "Cached default layout $id")
                        }
                    }
                } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
                    APLogger.error(TAG, "AppDataLoader cache error", e)
                }
            }
        }

        // The scope is passed in so these async children belong to the caller's coroutineScope.
        // getString throws if the layout has no "id", ending the flow in the caller's catch.
        // SessionStorage gets default_layout_id here, whereas selectDefaultLayout writes
        // rivers_configuration_id.
        private suspend fun loadBackCompatFlow(scope: CoroutineScope) {
            val layoutJson = loadLayoutJson()
            val layout = JSONObject(layoutJson)
            val id = layout.getString("id")
            LocalStorage.set("default_layout_id", id)
            SessionStorage.set("default_layout_id", id)

            awaitAll(
                scope.async { loadCellStylesJson(id) },
                scope.async {
                    // Without a config key to check, the need for a presets mapping is inferred by
                    // scanning the layout's components.
                    if (hasSuperComponent(layout)) {
                        APLogger.debug(TAG, "Caching presets mapping for super component")
                        loadPresetsMappingJson(id)
                    } else {
                        APLogger.debug(
                            TAG,
                            "No super component, skipping presets mapping caching",
                        )
                        LoaderCache.default.cache(CACHE_KEY_PRESETS_MAPPING, "{}", DUMMY_ETAG)
                    }
                },
            )
            APLogger.debug(TAG, "Cached back compat layout $id")
        }
    }

    // ---- JSON loading functions ----

    private const val LAYOUT_PRESET_MAPPING_MOBILE_URL_KEY = "presets_mapping_json_url"
    private const val LAYOUT_PRESET_MAPPING_TABLET_URL_KEY = "tablet_presets_mapping_json_url"

    /**
     * onStart ignores the returned body; the call is made for its caching side effect under
     * CACHE_KEY_ENDPOINTS.
     */
    private fun loadPipesEndpointJson(): String =
        LoaderCache.default
            .fetch(APAppMetaData.buildPipesEndpointUrl("endpoints.json"), CACHE_KEY_ENDPOINTS)
            .value

    /**
     * Returns "tablet_layout" only on a tablet whose tablet_cell_styles_url property is non-empty.
     * Otherwise it returns null, so getLayoutJsonUrl falls back to "layout".
     */
    private fun resolveTabletLayout(): String? {
        if (!OSUtil.isTablet()) return null
        return AppData.getProperty("tablet_cell_styles_url", "").takeIf { it.isNotEmpty() }?.let { DEFAULT_TABLET_LAYOUT }
    }

    private fun selectDefaultLayout(root: JSONObject): SelectedLayout? {
        val generalSettings = root.optJSONObject("general_settings")
        if (generalSettings == null) {
            APLogger.error(TAG, "general_settings key is not found in  the remote configuration, please update project in Zapp")
            return null
        }
        // TVs skip the tablet branch even when isTablet is true. A tablet without a usable
        // tablet_layout_id falls through to layout_id.
        if (!OSUtil.isTv() && OSUtil.isTablet()) {
            val tabletId = generalSettings.optString("tablet_layout_id")
            // optString gives "" for a missing key and the text "null" for a JSON null value, so
            // both are rejected.
            if (!tabletId.isNullOrEmpty() && "null" != tabletId) {
                APLogger.debug(TAG, "Using tablet layout $tabletId")
                LocalStorage.set("default_layout_id", tabletId)
                SessionStorage.set("rivers_configuration_id", tabletId)
                return SelectedLayout(
                    id = tabletId,
                    isTablet = true,
                    hasPresetsMapping = generalSettings.has(LAYOUT_PRESET_MAPPING_TABLET_URL_KEY),
                )
            }
        }
        val layoutId = generalSettings.optString("layout_id")
        if (!layoutId.isNullOrEmpty() && "null" != layoutId) {
            APLogger.debug(TAG, "Using mobile layout $layoutId")
            LocalStorage.set("default_layout_id", layoutId)
            SessionStorage.set("rivers_configuration_id", layoutId)
            return SelectedLayout(
                id = layoutId,
                isTablet = false,
                hasPresetsMapping = generalSettings.has(LAYOUT_PRESET_MAPPING_MOBILE_URL_KEY),
            )
        }
        APLogger.error(
            TAG,
            "Layout id is not found in the remote configuration, please update project in Zapp",
        )
        return null
    }

    /**
     * Example: a null or empty id on a phone resolves to "layout", giving buildUrl("layouts",
     * "layout.json"). An id of "abc" gives "abc.json".
     */
    fun getLayoutJsonUrl(layoutId: String?): String {
        val resolvedId = layoutId?.takeIf { it.isNotEmpty() }
            ?: resolveTabletLayout() ?: DEFAULT_MOBILE_LAYOUT
        return APAppMetaData.buildUrl("layouts", "$resolvedId.json")
    }

    fun loadLayoutJson(layoutId: String? = null): String {
        val url = getLayoutJsonUrl(layoutId)
        return LoaderCache.default.fetch(url, CACHE_KEY_LAYOUT).value
    }

    fun loadCellStylesJson(id: String): String {
        val url = APAppMetaData.buildCellStylesUrl(id)
        return LoaderCache.default.fetch(url, CACHE_KEY_CELL_STYLES).value
    }

    /**
     * Every failure is logged and turned into null, so this fetch never fails the surrounding
     * awaitAll. In that case nothing is cached under the presets mapping key.
     */
    fun loadPresetsMappingJson(id: String): String? {
        val url = APAppMetaData.buildPresetsMappingUrl(id)
        return try {
            LoaderCache.default.fetch(url, CACHE_KEY_PRESETS_MAPPING).value.also {
                APLogger.debug(TAG, "Presets mapping loaded")
            }
        } catch (e: APException.APConnectionException) {
            APLogger.debug(TAG, "Presets mapping file not found, skipping")
            null
        } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
            APLogger.debug(TAG, "Presets mapping file failed to load, skipping")
            null
        }
    }

    /**
     * getJSONArray throws when "screens" or a screen's "ui_components" is missing. The scan stops
     * at the first component whose component_type matches.
     */
    fun hasSuperComponent(layout: JSONObject): Boolean {
        val screens = layout.getJSONArray("screens")
        return screens.any { screen ->
            screen.getJSONArray("ui_components").any { component ->
                "quick-brick-super-component" == component.optString("component_type")
            }
        }
    }

    /**
     * Local helper because org.json's JSONArray is not Iterable. getJSONObject throws if an
     * element is not an object, and the loop returns as soon as the predicate holds.
     */
    private fun JSONArray.any(predicate: (JSONObject) -> Boolean): Boolean {
        for (i in 0 until length()) {
            if (predicate(getJSONObject(i))) return true
        }
        return false
    }
}
