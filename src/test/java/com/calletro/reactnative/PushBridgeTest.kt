package com.calletro.reactnative

import android.content.Context
import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.PluginManager
import com.calletro.plugin_manager.push_plugin.PushContract
import com.calletro.plugin_manager.push_plugin.helper.PushPluginsType
import com.calletro.plugin_manager.push_plugin.listeners.PushTagRegistrationI
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableNativeArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A push plugin without tags whose provider answers only when the test says so. */
class LatePushProvider : PushContract {
    /**
     * Never has tags: answers at once with a null type and a null list.
     */
    override fun getTagList(context: Context, callback: (PushPluginsType?, List<String>?) -> Unit) = callback(null, null)
    override fun addTagToProvider(context: Context, tags: List<String>, listener: PushTagRegistrationI) {
        // Stores the completion instead of calling it, so the promise stays unsettled until the
        // test invokes answer; the latest add or remove call replaces the earlier one.
        answer = { listener.pushRregistrationTagComplete(null, it) }
    }
    override fun removeTagToProvider(context: Context, tags: List<String>, listener: PushTagRegistrationI) {
        answer = { listener.pushUnregistrationTagComplete(null, it) }
    }
    /**
     * In the companion because the plugin manager makes the instance; until an add or remove call,
     * it is a no-op.
     */
    companion object { var answer: (Boolean) -> Unit = {} }
}

@RunWith(RobolectricTestRunner::class)
class PushBridgeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val bridge = ReactNativePushBridge(ReactApplicationContext(app))

    /**
     * For example, configure("A", "B") gives entries push0 and push1, and configure() gives [],
     * which leaves no push plugins.
     */
    private fun configure(vararg classes: String) = PluginManager.getInstance().setRemotePluginConfiguration(
        classes.mapIndexed { i, name -> """{"identifier": "push$i", "type": "push", "class_name": "$name"}""" }
            .joinToString(",", "[", "]"))

    private fun tags(vararg tags: String) = WritableNativeArray().apply { tags.forEach(::pushString) }

    private fun registered() = (settle(bridge::getRegisteredTags) as ReadableArray).toArrayList()

    /**
     * Needs at least two push plugins, and reads the list only if getTagList calls back before
     * returning; otherwise it returns null.
     */
    private fun secondPluginTags(): List<String>? {
        var tags: List<String>? = null
        (PluginManager.getInstance().getInitiatedPlugins(Plugin.Type.PUSH)[1].instance as PushContract)
            .getTagList(app) { _, list -> tags = list }
        return tags
    }

    @Test
    fun tagsAreRegisteredReadAndUnregisteredOnEveryPushPlugin() {
        configure(STAND_IN, STAND_IN)
        assertEquals(true, settle { bridge.registerTags(tags("news", "kids", "songs"), it) })
        assertEquals(listOf("news", "kids", "songs"), registered())
        assertEquals(listOf("news", "kids", "songs"), secondPluginTags())

        assertEquals(true, settle { bridge.unregisterTags(tags("kids"), it) })
        assertEquals(listOf("news", "songs"), registered())
        assertEquals(listOf("news", "songs"), secondPluginTags())

        assertEquals(true, settle(bridge::unregisterAllTags))
        assertEquals(emptyList<Any>(), registered())
        assertEquals(emptyList<String>(), secondPluginTags())
    }

    @Test
    fun promiseSettlesOnceEveryPluginHasAnsweredAndRejectsIfAnyFailed() {
        configure(STAND_IN, LatePushProvider::class.java.name)
        val register = RecordingPromise().also { bridge.registerTags(tags("news"), it) }
        assertNull(register.value)
        LatePushProvider.answer(false)
        assertEquals("error_add_tags: Could not register push tags", register.value)

        val unregister = RecordingPromise().also { bridge.unregisterTags(tags("news"), it) }
        assertNull(unregister.value)
        LatePushProvider.answer(true)
        assertEquals(true, unregister.value)
    }

    @Test
    fun emptyTagListsAndMissingPushPluginsReject() {
        configure(LatePushProvider::class.java.name)
        // A plugin whose list is null reads as an empty array.
        assertEquals(emptyList<Any>(), registered())
        assertEquals("error_add_tags: Empty tag list passed", settle { bridge.registerTags(tags(), it) })
        assertEquals("error_remove_tags: Empty tag list passed", settle { bridge.unregisterTags(tags(), it) })
        // With no tags registered, unregistering all reports the empty-list error under the remove
        // code.
        assertEquals("error_remove_tags: Empty tag list passed", settle(bridge::unregisterAllTags))

        configure()
        // With no push plugins, reading tags and unregistering all both reject with the get_tags
        // code, while adding and removing report that no enabled instances exist.
        assertEquals("error_get_tags: No push plugin instances", settle(bridge::getRegisteredTags))
        assertEquals("error_add_tags: No enabled push plugin instances", settle { bridge.registerTags(tags("news"), it) })
        assertEquals("error_remove_tags: No enabled push plugin instances", settle { bridge.unregisterTags(tags("news"), it) })
        assertEquals("error_get_tags: No push plugin instances", settle(bridge::unregisterAllTags))
    }

    private companion object {
        /**
         * Given by class name, as the configuration takes it; the first test relies on it storing
         * tags per instance and answering at once.
         */
        const val STAND_IN = "com.calletro.plugin.push.StandInPushProvider"
    }
}
