/*
 * Reads background colors from the configuration of the "default_theme" plugin. Color values are
 * parsed through Colors.
 */
package com.calletro.ui.utils

import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.PluginManager
import com.calletro.util.APLogger
import com.calletro.util.OSUtil

class ThemePlugin(private val plugin: Plugin) {

    /**
     * On tablets the tablet-specific key wins when it parses. Otherwise, or when that key fails,
     * the general key is used.
     */
    fun getBackgroundColor(): Int? {
        return if (OSUtil.isTablet()) {
            getColor(TABLET_APP_BACKGROUND_COLOR)
        } else {
            null
        } ?: getColor(APP_BACKGROUND_COLOR)
    }

    fun getColor(key: String): Int? {
        // Only primitive JSON values are read. Missing, non-primitive or blank entries give null
        // without logging.
        val color = plugin.configuration?.get(key)?.takeIf { it.isJsonPrimitive }?.asString
        if (color.isNullOrBlank()) {
            return null
        }
        try {
            // parseColor returns null for a value it cannot parse, unknown names included.
            Colors.parseColor(color)?.let { return it }
        } catch (e: Exception) {
            APLogger.error(TAG, "Failed to parse background color $color", e)
            return null
        }
        // Reached when parseColor returned null.
        APLogger.error(TAG, "Failed to parse background color $color")
        return null
    }

    companion object {
        private const val TAG = "ThemePlugin"
        private const val TABLET_APP_BACKGROUND_COLOR = "tablet_app_background_color"
        private const val APP_BACKGROUND_COLOR = "app_background_color"

        fun instance(): ThemePlugin? {
            val plugin = PluginManager.getInstance().getPlugin("default_theme") ?: return null
            return ThemePlugin(plugin)
        }
    }
}
