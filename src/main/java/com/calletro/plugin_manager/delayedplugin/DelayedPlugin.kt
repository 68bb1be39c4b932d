package com.calletro.plugin_manager.delayedplugin

/** A plugin that can be turned off while running; a later setPluginModel turns it on again. */
interface DelayedPlugin {
    /** True when the plugin is now disabled. */
    fun disable(): Boolean
}
