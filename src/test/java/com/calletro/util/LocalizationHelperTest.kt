package com.calletro.util

import com.calletro.app.CustomApplication
import com.calletro.plugin_manager.PluginManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalizationHelperTest {
    @Test
    fun getFallsBackFromUiLanguageToFirstLocalizationDefaultsAndEmpty() {
        PluginManager.getInstance().setRemotePluginConfiguration("""[{"identifier": "texts",
            "configuration": {"localizations": {"en": {"title": "Title", "only_en": "English"}, "he": {"title": "Koteret"}}},
            "default_localization": {"title": "Default", "only_default": "Fallback"}}]""")
        CustomApplication.uiLanguage = "he"
        try {
            val helper = LocalizationHelper.fromPluginId("texts")
            assertEquals("Koteret", helper.get("title", "given"))
            assertEquals("English", helper.get("only_en", "given"))
            assertEquals("Fallback", helper.get("only_default", "given"))
            assertEquals("given", helper.get("missing", "given"))
            assertEquals("", helper.get("missing", null))
            assertThrows(Exception::class.java) { LocalizationHelper.fromPluginId("unknown") }
        } finally {
            CustomApplication.uiLanguage = null
        }
    }
}
