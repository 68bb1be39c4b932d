/*
 * Finds consent-capable plugins by taking the initiated GENERAL plugins from PluginManager and
 * keeping the instances that implement IUserConsent.
 */
package com.calletro.plugin_manager.cmp

import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.PluginManager

class ConsentManager {
    companion object {

        /**
         * Recomputed on each access, so the result reflects the plugins initiated at call time.
         */
        @JvmStatic
        val consentPlugins: List<IUserConsent>
            get() = PluginManager.getInstance()
                .getInitiatedPlugins(Plugin.Type.GENERAL)
                .map { it.instance }
                .filterIsInstance<IUserConsent>()

        @JvmStatic
        fun hasConsentPlugins(): Boolean {
            return consentPlugins.isNotEmpty()
        }
    }
}
