/*
 * Exposes plugin enable, disable and status calls to JavaScript as a native module named
 * "PluginsManagerBridge". Each method forwards to the PluginManager singleton and settles its
 * promise exactly once: a true result resolves with true, and a false result rejects with that
 * method's error code and a message naming the id or type.
 */
package com.calletro.reactnative

import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.PluginManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class ReactNativePluginManagerBridge(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String {
        return "PluginsManagerBridge"
    }

    @ReactMethod
    fun enablePlugin(pluginId: String, promise: Promise) {
        if (PluginManager.getInstance().enablePlugin(pluginId)) {
            promise.resolve(true)
        } else {
            // The null is cast to Throwable? so the call picks the reject overload that takes a
            // code, a message and a throwable.
            promise.reject("enable_plugins", "Failed to enable plugin with id: $pluginId", null as Throwable?)
        }
    }

    @ReactMethod
    fun disablePlugin(pluginId: String, promise: Promise) {
        if (PluginManager.getInstance().disablePlugin(pluginId)) {
            promise.resolve(true)
        } else {
            promise.reject("disable_plugin", "Failed to disable plugin with id: $pluginId", null as Throwable?)
        }
    }

    @ReactMethod
    fun enableAllPlugins(type: String, promise: Promise) {
        // Plugin.Type.fromStr decides how an unrecognized type string is handled.
        if (PluginManager.getInstance().enableAllPlugins(Plugin.Type.fromStr(type))) {
            promise.resolve(true)
        } else {
            promise.reject("enable_all_plugins", "Failed to enable all plugins with type: $type", null as Throwable?)
        }
    }

    @ReactMethod
    fun disableAllPlugins(type: String, promise: Promise) {
        if (PluginManager.getInstance().disableAllPlugins(Plugin.Type.fromStr(type))) {
            promise.resolve(true)
        } else {
            promise.reject("disable_all_plugins", "Failed to disable all plugins with type: $type", null as Throwable?)
        }
    }

    @ReactMethod
    fun isPluginEnabled(pluginId: String, promise: Promise) {
        // This never rejects: the promise resolves with the boolean isPluginEnabled returns,
        // whether true or false.
        promise.resolve(PluginManager.getInstance().isPluginEnabled(pluginId))
    }
}
