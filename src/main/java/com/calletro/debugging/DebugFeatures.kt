package com.calletro.debugging

import android.content.Context
import com.calletro.util.AppContext

/**
 * Debug feature flags: the registered flags, each on or off as last toggled (kept in the
 * preferences), else as its default.
 */
object DebugFeatures {

    class FeatureFlag(val name: String, val tag: String, val description: String, val defaultValue: Boolean)

    private val flags = LinkedHashMap<String, FeatureFlag>()

    @JvmStatic
    @Synchronized
    fun getFeatures(): List<FeatureFlag> = flags.values.toList()

    @JvmStatic
    @Synchronized
    fun registerFeatureFlag(flag: FeatureFlag) {
        /**
         * Registering a name again replaces the flag but keeps its first place in getFeatures.
         */
        flags[flag.name] = flag
    }

    @JvmStatic
    @Synchronized
    fun isFeatureFlagEnabled(name: String): Boolean = prefs().getBoolean(name, flags[name]?.defaultValue ?: false)

    @JvmStatic
    fun toggleFeatureFlag(name: String, enabled: Boolean) = prefs().edit().putBoolean(name, enabled).apply()

    private fun prefs() = AppContext.get().getSharedPreferences("debug_features", Context.MODE_PRIVATE)
}
