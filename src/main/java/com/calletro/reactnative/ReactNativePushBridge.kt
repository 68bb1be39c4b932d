/*
 * Lets JavaScript read, add and remove push tags on the push plugins that PluginManager has
 * initialized. Reads use only the first initialized push plugin. Adds and removes go to every
 * initialized plugin whose instance is non-null. Within one call, all plugins share a
 * TagRegistrationCallback that counts down their responses and settles the promise after the last
 * one, resolving true only if all of them succeeded. unregisterAllTags links the two paths by
 * fetching the tag list and passing it to unregisterTags.
 */
package com.calletro.reactnative

import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.PluginManager
import com.calletro.plugin_manager.push_plugin.PushContract
import com.calletro.plugin_manager.push_plugin.helper.PushPluginsType
import com.calletro.plugin_manager.push_plugin.listeners.PushTagRegistrationI
import com.calletro.reactnative.utils.toList
import com.calletro.util.APLogger
import com.calletro.util.AppContext
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableNativeArray

class ReactNativePushBridge internal constructor(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    companion object {
        private const val TAG = "PushBridge"
        private const val NAME = TAG

        /**
         * These error codes go to promise.reject. When no plugin exists, unregisterAllTags rejects
         * with the get-tags code, not the remove code.
         */
        private const val getTagsErrorCode = "error_get_tags"
        private const val addTagsErrorCode = "error_add_tags"
        private const val removeTagsErrorCode = "error_remove_tags"
    }

    /**
     * Returns the first initialized push plugin instance, or null if none found.
     */
    private fun getPushPlugin(): PushContract? {
        // This yields null when no push plugin is initialized or when the first plugin's instance
        // is null.
        return PluginManager
            .getInstance()
            .getInitiatedPlugins(Plugin.Type.PUSH)
            .firstOrNull()?.instance as PushContract?
    }

    /**
     * Returns all non-null initialized push plugin instances.
     */
    private fun getPushProviders(): List<PushContract> {
        // Null instances are dropped, and the size of this list sets the callback countdown in
        // registerTags and unregisterTags.
        return PluginManager
            .getInstance()
            .getInitiatedPlugins(Plugin.Type.PUSH)
            .mapNotNull { it.instance as PushContract? }
    }

    @ReactMethod
    fun getRegisteredTags(
        resultPromise: Promise
    ) {
        val pushPlugin = getPushPlugin()

        if (pushPlugin == null) {
            APLogger.error(TAG, "No enabled push plugin instances")
            resultPromise.reject(getTagsErrorCode, "No push plugin instances")
            return
        }

        // Tags are read from the first initialized push plugin only
        pushPlugin.getTagList(AppContext.get()) { _, tagsList ->
            val array = WritableNativeArray().apply {
                // If the plugin returns a null tag list, the promise resolves with an empty array
                // instead of rejecting. The first callback argument is ignored.
                tagsList?.forEach { pushString(it) }
            }

            resultPromise.resolve(array)
        }
    }

    @ReactMethod
    fun registerTags(
        tags: ReadableArray,
        resultPromise: Promise
    ) {
        // Empty input is rejected before any plugin lookup, so no plugin is ever called with an
        // empty list.
        if (tags.size() == 0) {
            APLogger.error(TAG, "Empty tag list passed to registerTags")
            resultPromise.reject(addTagsErrorCode, "Empty tag list passed")
            return
        }

        val pushPlugins = getPushProviders()

        if (pushPlugins.isEmpty()) {
            resultPromise.reject(addTagsErrorCode, "No enabled push plugin instances")
            return
        }

        // Tags are added to every initialized push plugin.
        // Use callback to resolve or reject the promise after the last response.
        // The registration is a success only if every plugin returned success.
        val callback = TagRegistrationCallback(
            addTagsErrorCode,
            "Could not register push tags",
            pushPlugins.size, resultPromise
        )

        val tagList = tags.toList()

        // For example, with two plugins the countdown starts at 2. The first response lowers it to
        // 1 and returns. The second lowers it to 0 and settles the promise.
        for (plugin in pushPlugins) {
            plugin.addTagToProvider(AppContext.get(), tagList, callback)
        }
    }

    @ReactMethod
    fun unregisterAllTags(
        resultPromise: Promise
    ) {
        val pushPlugin = getPushPlugin()

        if (pushPlugin == null) {
            APLogger.error(TAG, "No enabled push plugin instances")
            resultPromise.reject(getTagsErrorCode, "No push plugin instances")
            return
        }

        // Tags are read from the first initialized push plugin only
        pushPlugin.getTagList(AppContext.get()) { _, tagsList ->
            val array = WritableNativeArray().apply {
                tagsList?.forEach { pushString(it) }
            }

            // The fetched array is passed on unchanged, so an empty or null tag list ends with
            // unregisterTags rejecting for empty input under the remove-tags code.
            unregisterTags(array, resultPromise)
        }
    }

    @ReactMethod
    fun unregisterTags(
        tags: ReadableArray,
        resultPromise: Promise
    ) {
        if (tags.size() == 0) {
            APLogger.error(TAG, "Empty tag list passed to unregisterTags")
            resultPromise.reject(removeTagsErrorCode, "Empty tag list passed")
            return
        }

        val pushPlugins = getPushProviders()

        if (pushPlugins.isEmpty()) {
            APLogger.error(TAG, "No enabled push plugin instances")
            resultPromise.reject(removeTagsErrorCode, "No enabled push plugin instances")
            return
        }

        // Tags are removed from every initialized push plugin.
        // Use callback to resolve or reject the promise after the last response.
        // The deregistration is a success only if every plugin returned success.
        val callback = TagRegistrationCallback(
            removeTagsErrorCode,
            "Could not unregister push tags",
            pushPlugins.size, resultPromise
        )

        val tagList = tags.toList()

        for (plugin in pushPlugins) {
            plugin.removeTagToProvider(AppContext.get(), tagList, callback)
        }
    }

    override fun getName(): String {
        return NAME
    }

    /**
     * Both completion callbacks feed one counter, so one instance can serve either adds or
     * removes. remainingCallbacks must start at the number of plugin calls made.
     */
    class TagRegistrationCallback(
        val errorCode: String,
        val errorMessage: String,
        var remainingCallbacks: Int,
        val promise: Promise
    ) : PushTagRegistrationI {
        private var success: Boolean = true

        fun handleCompletion(currentSuccess: Boolean) {
            // Once false, success stays false, so a single failed response makes the final outcome
            // a rejection.
            success = success && currentSuccess

            // wait for all callbacks
            if (--remainingCallbacks > 0) {
                return
            }
            else if (remainingCallbacks < 0) {
                APLogger.error(TAG, "PushTagRegistrationI callback count mismatch")
            }
            else if (success) {
                promise.resolve(true)
            }
            else {
                promise.reject(errorCode, errorMessage)
            }
        }

        override fun pushRregistrationTagComplete(pushPluginType: PushPluginsType?, isSuccess: Boolean) {
            handleCompletion(isSuccess)
        }

        override fun pushUnregistrationTagComplete(pushPluginType: PushPluginsType?, isSuccess: Boolean) {
            handleCompletion(isSuccess)
        }
    }
}
