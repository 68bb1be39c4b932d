package com.calletro.plugin_manager

/** A plugin instance that the plugin manager hands its model and configuration when enabled. */
interface GenericPluginI {
    fun setPluginModel(plugin: Plugin)

    /**
     * The default ignores the configuration. PluginManager calls this after setPluginModel at each
     * enable.
     */
    fun setPluginConfigurationParams(params: Map<*, *>?) {}
}
