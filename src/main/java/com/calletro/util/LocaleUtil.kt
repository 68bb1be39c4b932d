package com.calletro.util

import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build

import com.calletro.app.CustomApplication
import com.calletro.session.SessionStorage
import com.calletro.storage.LocalStorage
import com.calletro.util.serialization.SerializationUtils

import java.util.Locale

/**
 * Utility class to handle UI language settings. This is used during app startup to initialize the locale.
 */
object LocaleUtil {
    private const val TAG = "LocaleUtil"

    /**
     * Convert a string to a Locale instance.
     */
    private fun asLocale(languageString: String): Locale {
        // Accepts underscore-separated strings such as "en_US" by turning them into the "en-US"
        // form that forLanguageTag expects.
        val normalizedLanguageString = languageString.replace("_", "-")
        return Locale.forLanguageTag(normalizedLanguageString)
    }

    private val deviceLocales: List<Locale>
        get() {
            // Before API 24 only the single primary locale is available. The fallback below also
            // covers an empty locale list on newer versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val locales = Resources.getSystem().configuration.locales
                if (!locales.isEmpty) {
                    return (0 until locales.size()).map { locales[it] }
                }
            }
            return listOf(Resources.getSystem().configuration.locale)
        }

    private fun findPreferredLocale(language: String): Locale {
        // Matches on language only, so "en" picks the first device locale with that language, e.g.
        // en_GB, and keeps its country.
        return deviceLocales.firstOrNull { it.language.equals(language, ignoreCase = true) }
            ?: asLocale(language)
    }

    /**
     * Resolve `lang` to a Locale. A two-letter language code is matched against the device locales first.
     * @param lang Locale language string. See [ISO 639] for a list of available language strings.
     * @return Resolved locale; its string form is empty if the locale could not be resolved.
     */
    private fun resolveLocale(lang: String): Locale {
        // Only two-letter strings are looked up among the device locales, so "en" can gain a
        // country while "en-US" is parsed as given.
        return if (2 == lang.length) {
            findPreferredLocale(lang)
        } else {
            asLocale(lang)
        }
    }

    /**
     * Set the locale from a locale string. This string follows the format specified by
     * [IETF BCP 47] and follows the pattern: `{ISO 639 language}-{ISO 3166-1 country code}`
     * @throws IllegalArgumentException If the locale cannot be resolved or the language
     * is not a supported localization in the app.
     */
    @JvmStatic
    @Throws(IllegalArgumentException::class)
    fun setAppLanguage(language: String) {
        APLogger.info(TAG, "Setting app language to $language")
        val locale = resolveLocale(language)
        // An unparseable tag gives a locale whose string form is empty, and that is treated as
        // unresolved.
        val languageString = locale.toString()
        if (languageString.isEmpty()) {
            APLogger.error(TAG, "Could not resolve locale $language")
            throw IllegalArgumentException("Language $language is not supported")
        }
        APLogger.debug(TAG, "Language string $language resolved to locale $locale")

        val supportedLocalizations = AppData.getAvailableLocalizations()
        // Compares the raw input, not the resolved locale, so the input must be spelled exactly as
        // it appears in the supported list.
        if (!supportedLocalizations.contains(language)) {
            throw IllegalArgumentException(
                "UI language $language is not in supported list $supportedLocalizations"
            )
        }
        // The locale is stored in AppData before the resources are updated, so both hold the same
        // locale.
        AppData.setLocale(locale, true)
        val configuration = AppContext.get().resources.configuration
        configuration.locale = locale

        // updateConfiguration is deprecated but still changes the locale on the existing Resources
        // in place.
        @Suppress("DEPRECATION")
        AppContext.get().resources.updateConfiguration(configuration, null)

        // The raw input is persisted and later checked against AppData's locale by
        // validatePersistedLocale.
        LocalStorage.set(
            "languageLocale",
            language
        )
        CustomApplication.setUILanguage(language)
        SessionStorage.set("languageLocale", language)
        SessionStorage.set("languageCode", locale.language)
        SessionStorage.set("countryCode", locale.country)
        SessionStorage.set("uiLanguage", language)
    }

    private fun validatePersistedLocale() {
        val persistedLocalization = LocalStorage.get("languageLocale")
        if (persistedLocalization.isNullOrEmpty()) {
            return
        }
        val appLocale = AppData.getLocale()
        val appLocaleString = appLocale.toString().replace("_", "-")
        // The stored value may be either a bare language like "en" or a full tag like "en-US", so
        // both forms count as a match.
        if (persistedLocalization != appLocale.language && persistedLocalization != appLocaleString) {
            APLogger.warn(
                TAG,
                "App locale $appLocaleString and UI language $persistedLocalization do not match"
            )
        }
        // The persisted UI language is applied even when it does not match the app locale; the
        // mismatch is only logged.
        CustomApplication.setUILanguage(persistedLocalization)
    }

    @JvmStatic
    fun initialize() {
        val storedLocale = AppData.getPersistedLocale()
        if (storedLocale.isNullOrEmpty()) {
            CustomApplication.initLocale()
        } else {
            // Invalid stored JSON falls back to the default locale setup, so startup does not
            // fail.
            try {
                val locale = SerializationUtils.fromJson(storedLocale, Locale::class.java)
                CustomApplication.setApplicationLocale(locale)
                AppData.setLocale(locale)
            } catch (e: Exception) {
                APLogger.error(TAG, "Failed to deserialize locale: $storedLocale, performing re-initialization", e)
                CustomApplication.initLocale()
            }
        }
        // Runs after the app locale is set in both branches, because the check reads
        // AppData.getLocale().
        validatePersistedLocale()
    }
}
