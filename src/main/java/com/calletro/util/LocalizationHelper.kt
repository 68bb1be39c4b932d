package com.calletro.util

import com.calletro.app.CustomApplication
import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.PluginManager

typealias Localization = Map<String, String>
typealias LocalizationMap = Map<String, Localization>

/**
 * Extracts localization info from a plugin's configuration and provides
 * functionalities to perform localization of plugin keys respecting the `uiLanguage`.
 * When a key is not found in the `uiLanguage` localization, we will try to fall back to the first
 * available localization, then to the defaultLocalization configuration object, which is being used when
 * the plugin is not localized at all, and then to the given default value.
 * If again a value is not found, then will return an empty string.
 */
class LocalizationHelper(plugin: Plugin) : AppData.ILocalizationProvider {
    companion object {
        private const val localizationsKey = "localizations"
        /**
         * Extracts the localizations map of key-value pairs per language from the configuration of a plugin.
         *
         * @param plugin The plugin to use for localizations extraction
         * @return A map containing localizations for all available locales
         */
        private fun extractLocalizations(plugin: Plugin): LocalizationMap {
            return plugin.configuration?.let { configuration ->
                val localizationsJson = configuration[localizationsKey]
                // A missing, null or non-object "localizations" entry gives no localizations, so
                // lookups use only the fallbacks.
                if (localizationsJson == null || localizationsJson.isJsonNull || !localizationsJson.isJsonObject) {
                    emptyMap()
                } else {
                    // Every language value must be a JSON object of string values; any other shape
                    // throws while the helper is being built.
                    localizationsJson.asJsonObject.entrySet().associate { (k, v) ->
                        k to v.asJsonObject.entrySet().associate { (k1, v1) ->
                            k1 to v1.asString
                        }
                    }
                }
            } ?: emptyMap()
        }

        /**
         * Creates an instance of the class from a plugin ID.
         * If the plugin ID value is invalid, an [Exception] will be thrown.
         *
         * @param pluginID ID of the plugin to extract localizations from
         * @return Localizer object
         */
        @JvmStatic
        @Throws(Exception::class)
        fun fromPluginId(pluginID: String): LocalizationHelper {
            // A missing plugin throws, whereas a plugin with no localizations still gives a
            // working helper.
            return PluginManager.getInstance().getPlugin(pluginID)?.let {
                LocalizationHelper(it)
            } ?: throw Exception("Plugin $pluginID does not exist")
        }

        /**
         * Create a Localizer instance directly from a plugin
         *
         * @param plugin Plugin to extract localization info from
         * @see fromPluginId
         */
        @JvmStatic
        fun fromPlugin(plugin: Plugin): LocalizationHelper {
            return LocalizationHelper(plugin)
        }
    }

    private val localizations: LocalizationMap = extractLocalizations(plugin)
    private val defaultLocalization = plugin.defaultLocalization
    // Fallback order depends on JSON entry order: the first language listed in the configuration
    // becomes the fallback.
    private val firstLocalization: Localization = localizations.entries.firstOrNull()?.value ?: emptyMap()

    private fun getDefault(key: String, default: String?): String? {
        // Order: first localization, then the plugin's default localization, then the caller's
        // default, which may be null.
        return firstLocalization[key] ?: defaultLocalization[key] ?: default
    }
    /**
     * Get localized value from the plugin. If a value cannot be found for the specified key in the `uiLanguage`
     * localization, it will try to fall back to the first localization, the plugin's default localization
     * and the given default value.
     * In case none are defined, or the key cannot be found, this method returns an empty string.
     *
     * @param key String key to extract localized value from the plugin's localization map
     * @param defaultValue The fallback value to use if a value cannot be found
     */
    override fun get(key: String, defaultValue: String?): String {
        // The UI language is read on every call, so a language change applies without rebuilding
        // the helper.
        val uiLocalization = localizations[CustomApplication.getUILanguage()]
        // A key missing everywhere with a null default returns "" rather than null.
        return uiLocalization?.get(key) ?: getDefault(key, defaultValue) ?: ""
    }

}
