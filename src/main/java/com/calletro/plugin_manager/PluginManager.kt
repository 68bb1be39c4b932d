package com.calletro.plugin_manager

import com.calletro.plugin_manager.delayedplugin.DelayedPlugin
import com.calletro.util.APLogger
import com.google.gson.Gson

/**
 * Holds the plugins of the remote plugin configuration and the instances of the enabled ones.
 * Disabling keeps the instance, so enabling again hands it its model again.
 */
class PluginManager private constructor() {

    class InitiatedPlugin(val plugin: Plugin, val instance: Any?)

    /** The plugin configuration JSON as last set. */
    var configurationsJson: String = "[]"
        private set

    var pluginsMap: Map<Plugin.Type, List<Plugin>> = emptyMap()
        private set

    private val instances = HashMap<String, Any?>()
    private val enabledIds = HashSet<String>()

    /** Replaces every plugin by those of [json] and creates the instances of the enabled ones. */
    @Synchronized
    fun setRemotePluginConfiguration(json: String) {
        // Parsed before any state changes, so invalid JSON throws and leaves the previous plugins
        // in place.
        val plugins = Gson().fromJson(json, Array<Plugin>::class.java)
        configurationsJson = json
        pluginsMap = plugins.groupBy { it.type }
        // Old instances are dropped, not disabled, so the new configuration creates fresh
        // instances even for the same ids.
        instances.clear()
        enabledIds.clear()
        plugins.filter { it.enabled }.forEach(::enable)
    }

    /**
     * Searches every type, and with a duplicate identifier the first one found wins.
     */
    fun getPlugin(id: String): Plugin? = pluginsMap.values.flatten().firstOrNull { it.identifier == id }

    /** The enabled plugins of [type], in configuration order. */
    @Synchronized
    fun getInitiatedPlugins(type: Plugin.Type): List<InitiatedPlugin> =
        pluginsMap[type].orEmpty().filter { it.identifier in enabledIds }
            .map { InitiatedPlugin(it, instances[it.identifier]) }

    @Synchronized
    fun isPluginEnabled(id: String): Boolean = id in enabledIds

    /** False for an unknown id. */
    @Synchronized
    fun enablePlugin(id: String): Boolean = getPlugin(id)?.also(::enable) != null

    @Synchronized
    fun disablePlugin(id: String): Boolean = getPlugin(id)?.also(::disable) != null

    /** False for an unknown type or one without plugins. */
    @Synchronized
    fun enableAllPlugins(type: Plugin.Type?): Boolean = type?.let { pluginsMap[it] }?.onEach(::enable) != null

    @Synchronized
    fun disableAllPlugins(type: Plugin.Type?): Boolean = type?.let { pluginsMap[it] }?.onEach(::disable) != null

    private fun enable(plugin: Plugin) {
        // getOrPut treats a stored null as absent, so a plugin with no instance (no class, or a
        // failed create) is created again at each enable.
        val instance = instances.getOrPut(plugin.identifier) { create(plugin) }
        (instance as? GenericPluginI)?.run {
            // Model first, then configuration, at every enable, so enabling again hands both over
            // again.
            setPluginModel(plugin)
            setPluginConfigurationParams(plugin.configuration)
        }
        // Marked enabled even without an instance, so getInitiatedPlugins may return a null
        // instance.
        enabledIds += plugin.identifier
    }

    private fun disable(plugin: Plugin) {
        (instances[plugin.identifier] as? DelayedPlugin)?.disable()
        enabledIds -= plugin.identifier
    }

    /** A class taking the [Plugin] is given it; others need a no-arg constructor. */
    private fun create(plugin: Plugin): Any? = try {
        // A plugin without className gives null and logs nothing.
        plugin.className?.let { name ->
            val cls = Class.forName(name)
            // A constructor taking exactly one Plugin is used first, else the no-arg one. Any
            // exception from this is logged and gives null.
            cls.constructors.firstOrNull { it.parameterTypes.contentEquals(arrayOf(Plugin::class.java)) }
                ?.newInstance(plugin) ?: cls.getDeclaredConstructor().newInstance()
        }
    } catch (e: Exception) {
        APLogger.error(TAG, "Failed to create plugin ${plugin.identifier} of class ${plugin.className}", e)
        null
    }

    companion object {
        private const val TAG = "PluginManager"
        private val instance = PluginManager()

        @JvmStatic
        fun getInstance(): PluginManager = instance
    }
}
