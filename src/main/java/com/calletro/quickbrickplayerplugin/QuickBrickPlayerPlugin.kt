package com.calletro.quickbrickplayerplugin

import com.calletro.plugin_manager.GenericPluginI
import com.calletro.plugin_manager.Plugin

/**
 * The player plugin. The plugin manager creates it and hands it the plugin's configuration, which
 * the player reads (e.g. `stop_playback_on_task_removal`).
 */
class QuickBrickPlayerPlugin : GenericPluginI {

    override fun setPluginModel(plugin: Plugin) = Unit

    override fun setPluginConfigurationParams(params: Map<*, *>?) {
        // Keys become strings through toString, and null params clear the configuration.
        configuration = params?.entries?.associate { it.key.toString() to it.value }
    }

    companion object {
        @Volatile
        private var configuration: Map<String, Any?>? = null

        @JvmStatic
        fun getConfiguration(): Map<String, Any?>? = configuration
    }
}
