package com.calletro.plugin_manager.push_plugin.listeners

import com.calletro.plugin_manager.push_plugin.helper.PushPluginsType

/** Told once per tag change asked of a push plugin, whether the provider took it. */
interface PushTagRegistrationI {
    /**
     * pushPluginType is null when the provider has no PushPluginsType name. isSuccess is false
     * when the provider did not take the change.
     */
    fun pushRregistrationTagComplete(pushPluginType: PushPluginsType?, isSuccess: Boolean)

    fun pushUnregistrationTagComplete(pushPluginType: PushPluginsType?, isSuccess: Boolean)
}
