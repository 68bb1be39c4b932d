/*
 * Forwards analytics events to the base agent and, through React Native's device event emitter, to
 * JavaScript. setPluginModel enables the agent and stores the plugin identifier that becomes part
 * of the emitted event name. disable makes both logEvent overloads return early. While the shared
 * static reactContext is null, events still reach the base agent but nothing is emitted.
 */
package com.calletro.analytics.react

import com.calletro.analytics.BaseAnalyticsAgent
import com.calletro.plugin_manager.GenericPluginI
import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.delayedplugin.DelayedPlugin
import com.calletro.reactnative.utils.ContainersUtil
import com.calletro.util.APLogger
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.TreeMap

class ReactAnalyticsAgent : BaseAnalyticsAgent(), GenericPluginI, DelayedPlugin {

    companion object {
        private const val TAG = "ReactAnalyticsAgent"
        @JvmStatic
        var reactContext: ReactApplicationContext? = null
    }

    private var pluginId: String? = null
    private var enabled: Boolean = true

    override fun disable(): Boolean {
        enabled = false
        APLogger.debug(TAG, "Native proxy for plugin $pluginId was disabled")
        return true
    }

    override fun logEvent(eventName: String) {
        if (!enabled) {
            return
        }

        super.logEvent(eventName)
        // This overload emits a payload whose data entry is null.
        sendEventToRN(eventName, null)


    }

    override fun setPluginModel(plugin: Plugin) {
        enabled = true
        pluginId = plugin.identifier
        APLogger.debug(TAG, "Initialized native proxy for plugin $pluginId")
    }

    override fun logEvent(eventName: String, params: TreeMap<String, String>) {
        if (!enabled) {
            return
        }

        super.logEvent(eventName, params)
        sendEventToRN(eventName, params)
    }

    private fun sendEventToRN(eventName: String, params: TreeMap<String, String>?) {
        reactContext?.also { context ->
            val rnObject = mapOf("event" to eventName, "data" to params)
            val reactMap = ContainersUtil.toRN(rnObject)
            // The event name embeds the plugin id, so id "x1" gives "analytics:x1:logEvent", and a
            // null id gives "analytics:null:logEvent".
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    .emit("analytics:$pluginId:logEvent", reactMap)
        }
    }
}
