package hooks

import com.calletro.plugin_manager.PluginManager

/** Calls one plugin's hook, which ends with either callback. */
fun interface PluginCaller {
    /**
     * A fun interface, so a Kotlin lambda can implement it.
     */
    fun call(plug: PluginManager.InitiatedPlugin, onComplete: () -> Unit, onError: (String, Throwable?) -> Unit)
}
