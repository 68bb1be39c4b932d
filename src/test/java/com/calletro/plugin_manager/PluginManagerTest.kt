package com.calletro.plugin_manager

import org.robolectric.RuntimeEnvironment
import com.calletro.plugin.general.AdvertisingId
import com.calletro.plugin_manager.Plugin.Type.GENERAL
import com.calletro.plugin_manager.Plugin.Type.PUSH
import com.calletro.plugin_manager.delayedplugin.DelayedPlugin
import com.calletro.reactnative.ReactNativePluginManagerBridge
import com.calletro.ui.utils.ThemePlugin
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

class FakeDelayedPlugin : GenericPluginI, DelayedPlugin {
    var on = false
    override fun setPluginModel(plugin: Plugin) { on = true }
    override fun disable(): Boolean { on = false; return true }
}

@RunWith(RobolectricTestRunner::class)
class PluginManagerTest {
    private val manager = PluginManager.getInstance()
    private val config = """[
        {"identifier": "advertising_id", "class_name": "com.calletro.plugin.general.AdvertisingId"},
        {"identifier": "default_theme", "class_name": "com.calletro.ui.utils.ThemePlugin",
         "configuration": {"app_background_color": "#000000"}},
        {"identifier": "pusher", "type": "push", "class_name": "com.calletro.plugin_manager.FakeDelayedPlugin"},
        {"identifier": "dormant", "enabled": false, "class_name": "com.calletro.plugin_manager.FakeDelayedPlugin"},
        {"identifier": "no_class"}
    ]"""

    @Test
    fun listsFindsAndCreatesConfiguredPlugins() {
        manager.setRemotePluginConfiguration(config)
        assertEquals(config, manager.configurationsJson)
        assertEquals(listOf("advertising_id", "default_theme", "dormant", "no_class"),
            manager.pluginsMap[GENERAL]!!.map { it.identifier })
        assertEquals("#000000", manager.getPlugin("default_theme")!!.configuration!!["app_background_color"]!!.asString)
        assertNull(manager.getPlugin("unknown"))

        val general = manager.getInitiatedPlugins(GENERAL)
        assertEquals(listOf("advertising_id", "default_theme", "no_class"), general.map { it.plugin.identifier })
        assertTrue(general[0].instance is AdvertisingId)
        assertTrue(general[1].instance is ThemePlugin)
        assertNull(general[2].instance)
        assertTrue((manager.getInitiatedPlugins(PUSH).single().instance as FakeDelayedPlugin).on)
        assertFalse(manager.isPluginEnabled("dormant"))
    }

    @Test
    fun javaScriptEnablesAndDisablesPlugins() {
        manager.setRemotePluginConfiguration(config)
        val bridge = ReactNativePluginManagerBridge(ReactApplicationContext(RuntimeEnvironment.getApplication()))
        val pusher = manager.getInitiatedPlugins(PUSH).single().instance as FakeDelayedPlugin

        assertEquals(true, settle { bridge.disablePlugin("pusher", it) })
        assertFalse(pusher.on)
        assertEquals(emptyList<Any>(), manager.getInitiatedPlugins(PUSH))
        assertEquals(false, settle { bridge.isPluginEnabled("pusher", it) })
        assertEquals(true, settle { bridge.enableAllPlugins("push", it) })
        assertTrue(pusher.on)
        assertSame(pusher, manager.getInitiatedPlugins(PUSH).single().instance)

        assertEquals(true, settle { bridge.enablePlugin("dormant", it) })
        assertEquals(true, settle { bridge.isPluginEnabled("dormant", it) })
        assertEquals(true, settle { bridge.disableAllPlugins("GENERAL", it) })
        assertEquals(emptyList<Any>(), manager.getInitiatedPlugins(GENERAL))

        assertEquals("enable_plugins", settle { bridge.enablePlugin("unknown", it) })
        assertEquals("disable_plugin", settle { bridge.disablePlugin("unknown", it) })
        assertEquals("enable_all_plugins", settle { bridge.enableAllPlugins("unknown", it) })
    }

    /** The value a bridge method resolves with, or the code it rejects with. */
    private fun settle(call: (Promise) -> Unit): Any? {
        var result: Any? = null
        call(object : Promise {
            override fun resolve(value: Any?) { result = value }
            override fun reject(code: String, message: String) { result = code }
            override fun reject(code: String, message: String, throwable: Throwable?) { result = code }
            override fun reject(throwable: Throwable) { result = throwable }
        })
        return result
    }
}
