/*
 * Exposes JVM-static helpers for player events, where forwardEvent only hands its arguments to
 * validateEvent.
 */
package com.calletro.plugin_manager.dependencyplugin.playerplugin

import com.calletro.plugin_manager.dependencyplugin.base.interfaces.SenderPlugin

public object PlayerPluginUtil {

    // Default handling: the event is ignored.
    @JvmStatic
    fun validateEvent(plugin: PlayerReceiverPlugin?, eventName: String, sender: SenderPlugin) {
    }

    @JvmStatic
    fun forwardEvent(plugin: PlayerReceiverPlugin?, eventName: String, sender: SenderPlugin) {
        validateEvent(plugin, eventName, sender)
    }
}
