/*
 * Loads the remote configuration and the plugin configuration at startup, then exposes the results
 * through AppData and PluginManager. When a delegate is given, initialize starts on subscription
 * and runs on an IO coroutine: it prepares LoaderCache, then fetches the remote configuration and
 * the plugin configuration while the delegate's onStart runs alongside them. After all three
 * finish, it persists AppData and hands the parsed remote JSON to the delegate.
 */
package com.calletro.zapp.quickbrick.loader

import android.content.Context
import com.calletro.loader.LoaderCache
import com.calletro.plugin_manager.PluginManager
import com.calletro.util.APConnectivity
import com.calletro.util.APLogger
import com.calletro.util.AppData
import com.calletro.util.LocalizationHelper
import com.calletro.zapp.model.APAppMetaData
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import io.reactivex.Completable
import io.reactivex.CompletableEmitter

object DataLoader {

    @JvmStatic
    @JvmOverloads
    fun initialize(context: Context, delegate: IDataLoaderDelegate? = null): Completable {
        // When offline, the returned Completable is already complete, so nothing is fetched and no
        // delegate method is called.
        if (!APConnectivity.isConnected(context)) {
            return Completable.complete()
        }

        val appContext = context.applicationContext
        // Work starts only when the Completable is subscribed, and each subscription launches a
        // new load.
        return Completable.create { emitter ->
            launchInitialization(appContext, delegate, emitter)
        }
    }

    fun applyDefaultTheme() {
        PluginManager.getInstance().getPlugin("default_theme")
            ?.let { plugin -> AppData.setAppLocalization(LocalizationHelper.fromPlugin(plugin)) }
    }

    fun loadPluginsConfiguration() {
        val pluginsUrl = getPluginsUrl()

        // The same URL is passed as both fetch arguments, and only the first component of the
        // result is used.
        val (configuration) = LoaderCache.default.fetch(pluginsUrl, pluginsUrl)

        PluginManager.getInstance().setRemotePluginConfiguration(configuration)
        // The theme is looked up only after the remote plugin configuration is set, so the lookup
        // sees the fetched plugins.
        applyDefaultTheme()
    }

    fun loadRemoteConfiguration(): JSONObject {
        val remoteConfigurationUrl = getRemoteConfigurationUrl()

        val (configurationJson) = LoaderCache.default.fetch(remoteConfigurationUrl, remoteConfigurationUrl)
        APLogger.getLogger().debug("DataLoader", "remote_configurations data loaded", mapOf("url" to remoteConfigurationUrl, "json" to configurationJson))

        // The raw string is stored before it is parsed, so it stays stored even if parsing or the
        // localizations lookup throws.
        AppData.setRemoteConfigurationJson(configurationJson)

        val jsonObject = JSONObject(configurationJson)
        loadLocalizations(jsonObject)
        return jsonObject
    }

    @JvmStatic
    fun getPluginsUrl(): String {
        return APAppMetaData.buildUrl("plugin_configurations", "plugin_configurations.json")
    }

    @JvmStatic
    fun getRemoteConfigurationUrl(): String {
        return APAppMetaData.buildUrl("remote_configurations", "remote_configurations.json")
    }

    @OptIn(DelicateCoroutinesApi::class)
    private fun launchInitialization(
        context: Context,
        delegate: IDataLoaderDelegate?,
        emitter: CompletableEmitter
    ) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // The cache is initialized before any of the concurrent fetches use it.
                LoaderCache.default.initialize()

                // With coroutineScope, a failure in any job cancels the others and rethrows into
                // the catch below.
                coroutineScope {
                    val jobs = listOf(
                        async { loadRemoteConfiguration() },
                        async { loadPluginsConfiguration() },
                        async { delegate?.onStart() }
                    )
                    // awaitAll returns results in list order, not in completion order.
                    val results = jobs.awaitAll()

                    // First result is from "loadRemoteConfiguration()"
                    val dataLoaderConfiguration = results[0]

                    // Persisting happens only after all three jobs succeed.
                    AppData.persistAppData(context)

                    delegate?.onRemoteConfigurationAvailable(dataLoaderConfiguration as JSONObject)
                }
            } catch (error: Throwable) {
                // Errors are logged and swallowed, so the Completable never signals an error.
                APLogger.error("DataLoader", "DataLoader initialize error", error)
            }

            // Completion is signalled on both the success and the failure path.
            emitter.onComplete()
        }
    }

    fun loadLocalizations(loaderConfigJSONObject: JSONObject) {
        // getJSONObject throws JSONException if "localizations" is missing or is not an object.
        val localizations = loaderConfigJSONObject.getJSONObject("localizations")
        // Only the keys are kept; for {"en":{...},"fr":{...}} the available list is en and fr.
        val localizationsList = localizations.keys().asSequence().toList()

        AppData.setAvailableLocalizations(localizationsList)
    }

    interface IDataLoaderDelegate {
        fun onStart()
        fun onRemoteConfigurationAvailable(json: JSONObject)
    }

    const val GENERAL_SETTINGS_KEY = "general_settings"

    const val LAYOUT_ID_MOBILE_KEY = "layout_id"
    const val LAYOUT_ID_TABLET_KEY = "tablet_layout_id"
}
