// Stand-in for a push provider plugin (an outside push service and its SDK, not rebuilt here).
// It keeps the tags it is given in memory and reports each change as taken. The plugin manager
// creates it from a plugin configuration entry of type push.
package com.calletro.plugin.push

import android.content.Context
import com.calletro.plugin_manager.push_plugin.PushContract
import com.calletro.plugin_manager.push_plugin.helper.PushPluginsType
import com.calletro.plugin_manager.push_plugin.listeners.PushTagRegistrationI

class StandInPushProvider : PushContract {
    private val tags = LinkedHashSet<String>()

    override fun getTagList(context: Context, callback: (PushPluginsType?, List<String>?) -> Unit) =
        callback(null, tags.toList())

    override fun addTagToProvider(context: Context, tags: List<String>, listener: PushTagRegistrationI) {
        this.tags += tags
        listener.pushRregistrationTagComplete(null, true)
    }

    override fun removeTagToProvider(context: Context, tags: List<String>, listener: PushTagRegistrationI) {
        this.tags -= tags.toSet()
        listener.pushUnregistrationTagComplete(null, true)
    }
}
