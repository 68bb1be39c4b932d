package com.calletro.plugin_manager.push_plugin

import android.content.Context
import com.calletro.plugin_manager.push_plugin.helper.PushPluginsType
import com.calletro.plugin_manager.push_plugin.listeners.PushTagRegistrationI

/**
 * A push provider plugin (plugin type push): keeps the device's push tags at its provider.
 * Every call answers through its callback or listener, possibly later.
 */
interface PushContract {
    /**
     * The provider type is null for a provider with no PushPluginsType name, and the tag list
     * itself may be null.
     */
    fun getTagList(context: Context, callback: (PushPluginsType?, List<String>?) -> Unit)

    fun addTagToProvider(context: Context, tags: List<String>, listener: PushTagRegistrationI)

    fun removeTagToProvider(context: Context, tags: List<String>, listener: PushTagRegistrationI)
}
