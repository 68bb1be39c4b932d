/*
 * Tests the plugin manager's handling of the remote JSON plugin configuration and the code built
 * on it. It checks which plugins are listed, created and enabled per type, and how the React
 * Native bridge enables and disables them through promises. It also checks the theme plugin's
 * background colour, including the tablet override, and localization lookup with its fallbacks.
 * Each test loads its configuration into the shared manager with setRemotePluginConfiguration,
 * which replaces the previous one.
 */
package com.calletro.plugin_manager

import android.graphics.Color
import com.calletro.app.CustomApplication
import com.calletro.plugin.general.AdvertisingId
import com.calletro.plugin_manager.Plugin.Type.GENERAL
import com.calletro.plugin_manager.Plugin.Type.PUSH
import com.calletro.plugin_manager.delayedplugin.DelayedPlugin
import com.calletro.reactnative.ReactNativePluginManagerBridge
import com.calletro.ui.utils.Colors
import com.calletro.ui.utils.ThemePlugin
import com.calletro.util.LocalizationHelper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.google.gson.Gson
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * A push plugin created from its class name in the configuration. `on` records whether the manager
 * last gave it its model or disabled it.
 */
class FakeDelayedPlugin : GenericPluginI, DelayedPlugin {
    var on = false
    override fun setPluginModel(plugin: Plugin) { on = true }
    override fun disable(): Boolean { on = false; return true }
}

@RunWith(RobolectricTestRunner::class)
class PluginManagerTest {
    private val manager = PluginManager.getInstance()
    /**
     * Entries without "type" fall under GENERAL. "dormant" has no class and is switched off with
     * enabled: false.
     */
    private val config = """[
        {"identifier": "advertising_id", "class_name": "com.calletro.plugin.general.AdvertisingId"},
        {"identifier": "default_theme", "class_name": "com.calletro.ui.utils.ThemePlugin"},
        {"identifier": "pusher", "type": "push", "class_name": "com.calletro.plugin_manager.FakeDelayedPlugin"},
        {"identifier": "dormant", "enabled": false}
    ]"""

    @Test
    fun listsFindsAndCreatesConfiguredPlugins() {
        manager.setRemotePluginConfiguration(config)
        // pluginsMap lists every general entry in configuration order, the disabled one included.
        assertEquals(listOf("advertising_id", "default_theme", "dormant"), manager.pluginsMap[GENERAL]!!.map { it.identifier })

        // Only enabled plugins with a created instance are returned, so "dormant" is absent.
        val general = manager.getInitiatedPlugins(GENERAL)
        assertEquals(listOf("advertising_id", "default_theme"), general.map { it.plugin.identifier })
        assertTrue(general[0].instance is AdvertisingId && general[1].instance is ThemePlugin)
        // The push plugin was instantiated and handed its model.
        assertTrue((manager.getInitiatedPlugins(PUSH).single().instance as FakeDelayedPlugin).on)
        assertFalse(manager.isPluginEnabled("dormant"))
    }

    @Test
    fun javaScriptEnablesAndDisablesPlugins() {
        manager.setRemotePluginConfiguration(config)
        // The bridge runs on a React context wrapping the test application.
        val bridge = ReactNativePluginManagerBridge(ReactApplicationContext(RuntimeEnvironment.getApplication()))
        val pusher = manager.getInitiatedPlugins(PUSH).single().instance as FakeDelayedPlugin

        // settle returns the resolved value, or the rejection code.
        assertEquals(true, settle { bridge.disablePlugin("pusher", it) })
        assertFalse(pusher.on)
        assertEquals(false, settle { bridge.isPluginEnabled("pusher", it) })
        // The type is given here as "push" and below as "GENERAL"; both are accepted.
        assertEquals(true, settle { bridge.enableAllPlugins("push", it) })
        assertTrue(pusher.on)
        // Re-enabling reuses the existing instance instead of creating a new one.
        assertSame(pusher, manager.getInitiatedPlugins(PUSH).single().instance)

        // A plugin disabled in the configuration can still be enabled from JavaScript.
        assertEquals(true, settle { bridge.enablePlugin("dormant", it) })
        assertEquals(true, settle { bridge.isPluginEnabled("dormant", it) })
        assertEquals(true, settle { bridge.disableAllPlugins("GENERAL", it) })
        assertEquals(emptyList<Any>(), manager.getInitiatedPlugins(GENERAL))

        // Each bridge call rejects an unknown identifier or type with its own error code, as
        // asserted.
        assertEquals("enable_plugins", settle { bridge.enablePlugin("unknown", it) })
        assertEquals("disable_plugin", settle { bridge.disablePlugin("unknown", it) })
        assertEquals("enable_all_plugins", settle { bridge.enableAllPlugins("unknown", it) })
    }

    /**
     * Runs a bridge call with a Promise that records the resolved value or the rejection code. It
     * returns null if the call does not settle before returning, or if it rejects with only a
     * throwable.
     */
    private fun settle(call: (Promise) -> Unit): Any? {
        var result: Any? = null
        call(object : Promise {
            override fun resolve(value: Any?) { result = value }
            override fun reject(code: String, message: String) { result = code }
            override fun reject(code: String, message: String, throwable: Throwable?) { result = code }
            override fun reject(throwable: Throwable) {}
        })
        return result
    }

    /**
     * Loads a configuration holding only default_theme with the given colour keys, then reads the
     * background colour from the ThemePlugin singleton.
     */
    private fun background(vararg colors: Pair<String, String>): Int? {
        manager.setRemotePluginConfiguration(Gson().toJson(listOf(
            mapOf("identifier" to "default_theme", "configuration" to colors.toMap()))))
        return ThemePlugin.instance()!!.getBackgroundColor()
    }

    @Test
    fun themeBackgroundColorParsesHexNamesAndRgba() {
        assertEquals(Color.RED, background("app_background_color" to "#ff0000"))
        // On a phone, app_background_color wins even when a tablet colour is set.
        assertEquals(Color.BLUE, background("app_background_color" to "blue", "tablet_app_background_color" to "#000000"))
        // Alpha 0.5 becomes 127: 0.5 × 255 = 127.5, truncated.
        assertEquals(Color.argb(127, 0, 255, 0), background("app_background_color" to "rgba(0, 255, 0, 0.5)"))
        // A value that does not parse gives no background colour.
        assertNull(background("app_background_color" to "no colour"))
        // The parser itself answers null for an unknown name or a hex value of the wrong length.
        assertNull(Colors.parseColor("no colour") ?: Colors.parseColor("#12345"))
        // An empty configuration leaves no theme plugin instance.
        manager.setRemotePluginConfiguration("[]")
        assertNull(ThemePlugin.instance())
    }

    /**
     * The sw600dp qualifier makes Robolectric report a tablet-sized screen.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    fun themeTabletColorComesFirstOnATablet() {
        assertEquals(Color.BLACK, background("app_background_color" to "blue", "tablet_app_background_color" to "#000000"))
        // A blank tablet value falls back to the app colour.
        assertEquals(Color.BLUE, background("app_background_color" to "blue", "tablet_app_background_color" to " "))
    }

    @Test
    fun localizationFallsBackFromUiLanguageToFirstLocalizationDefaultsAndEmpty() {
        // Localizations are keyed by language; default_localization sits on the entry itself,
        // beside configuration.
        manager.setRemotePluginConfiguration("""[{"identifier": "texts",
            "configuration": {"localizations": {"en": {"title": "Title", "only_en": "English"}, "he": {"title": "Koteret"}}},
            "default_localization": {"title": "Default", "only_default": "Fallback"}}]""")
        CustomApplication.uiLanguage = "he"
        try {
            val helper = LocalizationHelper.fromPluginId("texts")
            // Lookup order: the UI language ("he"), then the first localization ("en"), then the
            // defaults, then the given fallback, and "" when that fallback is null.
            assertEquals("Koteret", helper.get("title", "given"))
            assertEquals("English", helper.get("only_en", "given"))
            assertEquals("Fallback", helper.get("only_default", "given"))
            assertEquals("given", helper.get("missing", "given"))
            assertEquals("", helper.get("missing", null))
            // An unknown plugin identifier throws instead of returning an empty helper.
            assertThrows(Exception::class.java) { LocalizationHelper.fromPluginId("unknown") }
        } finally {
            // Reset in finally so later tests do not inherit the "he" language.
            CustomApplication.uiLanguage = null
        }
    }
}
