/*
 * Checks how the app locale is chosen on a device configured as en-GB, with the localizations en,
 * en-GB and he made available before each test. It covers matching at initLocale, explicit
 * language changes through setAppLanguage, and restoring a persisted locale through
 * LocaleUtil.initialize.
 */
package com.calletro.app

import com.calletro.session.SessionStorage
import com.calletro.storage.LocalStorage
import com.calletro.util.AppContext
import com.calletro.util.AppData
import com.calletro.util.LocaleUtil
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en-rGB")
class LocaleTest {

    /**
     * Getters, so the application and its current configuration are read afresh on each access.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The locale actually applied to the resources, as opposed to the app's stored setting.
     */
    private val resourcesLocale get() = app.resources.configuration.locale

    @Before
    fun setUp() {
        AppContext.set(app)
        AppData.setAvailableLocalizations(listOf("en", "en-GB", "he"))
    }

    @Test
    fun initLocalePicksTheDeviceMatchThenTheLocaleSetting() {
        CustomApplication.initLocale()
        // The device's en-GB is available as it is, so it is picked over the plain en.
        assertEquals("en-GB", CustomApplication.getUILanguage())
        assertEquals(Locale("en", "GB"), AppData.getLocale())

        // No localization starts with the device language: the "locale" setting (en) is applied.
        AppData.setAvailableLocalizations(listOf("fr", "he"))
        // The fr set here does not survive: initLocale overwrites it with en.
        CustomApplication.setApplicationLocale(Locale("fr"))
        CustomApplication.initLocale()
        assertEquals(Locale("en"), resourcesLocale)
        assertEquals("en", CustomApplication.getUILanguage())

        CustomApplication.setApplicationLocale(Locale("he"))
        assertEquals("he", CustomApplication.getApplicationLocaleString())
    }

    @Test
    fun setAppLanguageAppliesAndStoresASupportedLanguageOnly() {
        LocaleUtil.setAppLanguage("he")
        // Java's Locale may report Hebrew by the legacy code iw, so iw is mapped to he before
        // comparing.
        assertEquals("he", resourcesLocale.toString().replace("iw", "he"))
        assertEquals("he", LocalStorage.get("languageLocale"))
        assertEquals("he", SessionStorage.get("uiLanguage"))
        assertEquals("he", CustomApplication.getUILanguage())

        // fr is not among the available localizations, and "!!" is not a language tag; both throw,
        // and the stored language stays he.
        assertThrows(IllegalArgumentException::class.java) { LocaleUtil.setAppLanguage("fr") }
        assertThrows(IllegalArgumentException::class.java) { LocaleUtil.setAppLanguage("!!") }
        assertEquals("he", LocalStorage.get("languageLocale"))
    }

    @Test
    fun initializeRestoresThePersistedLocaleElseInitialisesIt() {
        // The second argument true stores the locale; the assertion below shows initialize
        // restoring it over the fr set next.
        AppData.setLocale(Locale("he"), true)
        CustomApplication.setApplicationLocale(Locale("fr"))
        LocaleUtil.initialize()
        assertEquals("he", CustomApplication.getApplicationLocaleString())

        // A persisted value that does not parse falls back to initLocale (device match en-GB).
        app.getSharedPreferences("app_data", 0).edit().clear().putString("locale", "{broken").commit()
        LocaleUtil.initialize()
        assertEquals("en-GB", CustomApplication.getUILanguage())
    }
}
