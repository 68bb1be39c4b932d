/*
 * Starts the process-wide services when the app launches and keeps the app's locale and UI
 * language as static state. initLocale chooses the UI language in up to three steps: it tries to
 * match the device locale against the available localizations, then uses the "locale" property,
 * then falls back to the device locale. Each of these paths ends in setLocalization, which stores
 * the locale in AppData and the language string in uiLanguage. The static helpers read AppContext,
 * so they need onCreate to have set it first.
 */
package com.calletro.app;

import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.diagnostics.StartupTracker;
import app.diagnostics.StorageCommandHandler;
import com.calletro.debugging.ConsoleCommands;
import com.calletro.babytv.vod.BuildConfig;
import com.calletro.di.component.ComponentProvider;
import com.calletro.plugin.xray.XRayPlugin;
import com.calletro.session.SessionStorage;
import com.calletro.util.APLogger;
import com.calletro.util.AppContext;
import com.calletro.util.AppData;
import com.calletro.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The app's Application. Resolves the app's locale and UI language from the configured
 * localization list, the "locale" property and the device locale.
 */
public class CustomApplication extends Application {

    /** One handler for the process, so the console gets it once however often an app starts. */
    private static final StorageCommandHandler storageCommands = new StorageCommandHandler();

    /**
     * Sets going what the app needs at start: the app context, the HTTP clients, the console
     * commands, X-ray, the launch milestone and the session's platform. The locale is set once
     * the launcher has loaded the localizations.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before ComponentProvider.getInstance, whose constructor reads AppContext and
        // throws if it is null or not an Application.
        AppContext.set(this);
        ComponentProvider.getInstance();
        ConsoleCommands.instance.register(storageCommands);
        XRayPlugin.start();
        StartupTracker.INSTANCE.restart();
        SessionStorage.INSTANCE.set("platform", BuildConfig.FLAVOR_platform, SessionStorage.DEFAULT_NAMESPACE);
    }

    /**
     * Written only by setUILanguage and stays null until something calls it, which getUILanguage
     * treats as unset and logs.
     */
    public static String uiLanguage;

    public static void initLocale() {
        Locale deviceLocale = getDefaultDeviceLocale();

        List<String> locales = AppData.getAvailableLocalizations();
        if (!locales.isEmpty()) {
            // On a match, matchLocalization has already set the localization, so the property and
            // device fallbacks are skipped.
            if (matchLocalization(deviceLocale, locales)) {
                return;
            }
        } else {
            APLogger.warn(TAG, "Failed to obtain localizations list");
        }

        String defaultLocaleCode = AppData.getProperty("locale");
        if (!StringUtil.isEmpty(defaultLocaleCode)) {
            // Only this branch also changes the resources' configuration; the device fallback
            // below sets only AppData and the UI language.
            Locale defaultLocale = new Locale(defaultLocaleCode);
            setApplicationLocale(defaultLocale);
            setLocalization(defaultLocale, defaultLocaleCode);

            APLogger.info(TAG, "Application locale was set to " + defaultLocale);
        } else {
            APLogger.warn(TAG, "Failed to set default locale, falling back to system");
            setLocalization(deviceLocale, deviceLocale.toString());
        }
    }

    /**
     * Matches in three passes over the candidates whose lowercase form starts with the locale's
     * language: exact language-country with underscores read as hyphens, then bare language, then
     * the first candidate. For device en_GB and list [de, en, en_GB, en-US], the filter keeps en,
     * en_GB and en-US, and en_GB wins as "en-gb". For en_AU the bare "en" wins, and for a list
     * holding only en-US that entry is taken. The candidate string becomes the UI language, while
     * AppData receives the passed locale. Returns false and sets nothing when no candidate shares
     * the language.
     */
    public static boolean matchLocalization(@NonNull Locale locale, @NonNull List<String> localizations) {
        String localeLang = locale.getLanguage().toLowerCase(Locale.ENGLISH);
        String localeCountry = locale.getCountry().toLowerCase(Locale.ENGLISH);

        List<String> matchLocalizations = new ArrayList<>();

        // filtering by language only
        for (String candidate : localizations) {
            if (candidate.toLowerCase(Locale.ENGLISH).startsWith(localeLang)) {
                matchLocalizations.add(candidate);
            }
        }

        if (matchLocalizations.isEmpty()) {
            return false;
        }

        // we have candidates here
        String fullCode = !localeCountry.isEmpty() ? localeLang + "-" + localeCountry : localeLang;
        for (String candidate : matchLocalizations) {
            String candidateLow = candidate.toLowerCase(Locale.ENGLISH).replace("_", "-");
            if (candidateLow.equals(fullCode)) {
                setLocalization(locale, candidate);
                return true;
            }
        }

        for (String candidate : matchLocalizations) {
            String candidateLow = candidate.toLowerCase(Locale.ENGLISH);
            if (candidateLow.equals(localeLang)) {
                setLocalization(locale, candidate);
                return true;
            }
        }

        // picking first off the list
        String candidate = matchLocalizations.get(0);
        setLocalization(locale, candidate);
        return true;
    }

    @NonNull
    public static Locale getApplicationLocale() {
        Locale locale = getApplicationConfiguration().locale;
        return locale != null ? locale : getDefaultDeviceLocale();
    }

    @NonNull
    public static String getApplicationLocaleString() {
        String lang = getApplicationLocale().getLanguage();
        // Java's Locale reports Hebrew with the legacy code "iw", so callers get "he" instead.
        if ("iw".equals(lang)) {
            return "he";
        }
        return lang;
    }

    @NonNull
    public static String getUILanguage() {
        if (TextUtils.isEmpty(uiLanguage)) {
            APLogger.error(TAG, "UI language was not set");
            return getApplicationLocaleString();
        }

        return uiLanguage;
    }

    public static void setApplicationLocale(Locale locale) {
        Configuration config = getApplicationConfiguration();
        // Changes the Configuration object taken from the app's resources, then passes it to
        // updateConfiguration so later resource lookups use the new locale.
        config.locale = locale;
        AppContext.get().getResources()
                .updateConfiguration(config, null);
    }

    public static void setLocalization(@NonNull Locale locale, @NonNull String localeString) {
        AppData.setLocale(locale);
        setUILanguage(localeString);
    }

    public static void setUILanguage(@NonNull String locale) {
        uiLanguage = locale;

        List<String> supportedLocalizations = AppData.getAvailableLocalizations();
        // Case-sensitive contains; "en-GB" against "en-gb" counts as missing and is only logged,
        // never rejected.
        final boolean localizationFound = supportedLocalizations.contains(uiLanguage);
        if (!localizationFound) {
            APLogger.error(TAG, "UI language " + locale + " is not in supported list " + supportedLocalizations);
        } else {
            APLogger.info(TAG, "UI language was set to " + uiLanguage);
        }
    }

    private static final String TAG = "CustomApplication";

    public static Configuration getApplicationConfiguration() {
        return AppContext.get().getResources().getConfiguration();
    }

    /*
     * Retrieve system Locale object
     */
    @NonNull
    public static Locale getDefaultDeviceLocale() {
        return Resources.getSystem().getConfiguration().locale;
    }
}
