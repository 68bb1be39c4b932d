package com.calletro.ui.utils

import android.graphics.Color
import org.robolectric.RuntimeEnvironment
import com.calletro.plugin_manager.PluginManager
import com.calletro.util.AppContext
import com.google.gson.Gson
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ThemePluginTest {
    private fun background(vararg colors: Pair<String, String>): Int? {
        AppContext.set(RuntimeEnvironment.getApplication())
        PluginManager.getInstance().setRemotePluginConfiguration(Gson().toJson(listOf(
            mapOf("identifier" to "default_theme", "configuration" to colors.toMap()))))
        return ThemePlugin.instance()!!.getBackgroundColor()
    }

    @Test
    fun backgroundColorParsesHexNamesAndRgba() {
        assertEquals(Color.RED, background("app_background_color" to "#ff0000"))
        assertEquals(Color.BLUE, background("app_background_color" to "blue", "tablet_app_background_color" to "#000000"))
        assertEquals(Color.argb(127, 0, 255, 0), background("app_background_color" to "rgba(0, 255, 0, 0.5)"))
        assertNull(background("app_background_color" to "no colour"))
        assertNull(background())
        PluginManager.getInstance().setRemotePluginConfiguration("[]")
        assertNull(ThemePlugin.instance())
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun tabletColorComesFirstOnATablet() {
        assertEquals(Color.BLACK, background("app_background_color" to "blue", "tablet_app_background_color" to "#000000"))
        assertEquals(Color.BLUE, background("app_background_color" to "blue", "tablet_app_background_color" to " "))
    }
}
