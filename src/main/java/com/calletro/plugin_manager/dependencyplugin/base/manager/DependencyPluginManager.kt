package com.calletro.plugin_manager.dependencyplugin.base.manager

import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.PluginManager
import com.calletro.plugin_manager.dependencyplugin.base.interfaces.SenderPlugin

/**
 * Keeps, for each sender, the plugins that receive its events: the instances of the plugins the
 * plugin manager has initiated when the sender starts.
 */
open class DependencyPluginManager {
    private val receivers = HashMap<SenderPlugin, List<Any>>()

    @Synchronized
    protected fun initDependentPlugin(sender: SenderPlugin) {
        val pluginManager = PluginManager.getInstance()
        // Takes the instances of every initiated plugin of every type at this moment. Plugins
        // initiated later do not receive this sender's events until it is initiated again, and
        // plugins without an instance are dropped.
        receivers[sender] = Plugin.Type.values().flatMap { pluginManager.getInitiatedPlugins(it) }
            .mapNotNull { it.instance }
    }

    @Synchronized
    protected fun getReceiverPlugins(sender: SenderPlugin): Collection<*>? = receivers[sender]

    @Synchronized
    protected fun removeReceiverPlugins(sender: SenderPlugin) {
        receivers.remove(sender)
    }
}
