/*
 * Keeps advertising id collection off: when the application is ready it only logs that collection
 * is disabled and finishes the hook. When the plugin model is set, it logs an error if the
 * configuration asks to enable collection.
 */
package com.calletro.plugin.general

import android.content.Context
import com.calletro.plugin_manager.GenericPluginI
import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.hook.ApplicationLoaderHookUpI
import com.calletro.plugin_manager.hook.HookListener
import com.calletro.util.APLogger
import com.calletro.util.StringUtil

class AdvertisingId : GenericPluginI, ApplicationLoaderHookUpI {
    companion object {
        private const val LOG_TAG = "AdvertisingId"
    }

    override fun executeOnApplicationReady(context: Context, listener: HookListener) {
        APLogger.info(LOG_TAG, "Advertising Id collection is disabled")
        // Completion is signalled even though no collection work is done.
        listener.onHookFinished()
    }


    override fun setPluginModel(plugin: Plugin) {
        // A null configuration gives null here, and null == true is false, so null and empty
        // configurations both skip the check.
        if (plugin.configuration?.isNotEmpty() == true) {
            // The flag is only read to warn; nothing here turns collection on.
            if (StringUtil.booleanValue(plugin.configuration["adid_collection_enabled"])) {
                APLogger.error(LOG_TAG,
                    "Advertising Id collection was enabled after build, " +
                            "it will not affect the app"
                )
            }
        }
    }

    /**
     * Startup does no work and just reports the hook finished.
     */
    override fun executeOnStartup(context: Context, listener: HookListener) = listener.onHookFinished()

    override fun setPluginConfigurationParams(params: Map<*, *>?) = Unit
}
