/*
 * Holds app-wide static state: settings read lazily from the bundled resource, the remote
 * configuration JSON, the available localizations and the locale. The localizations and the locale
 * are persisted as Gson JSON in the "app_data" SharedPreferences. Most readers need AppContext set
 * first, since resources and preferences are reached through it.
 */
package com.calletro.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.calletro.babytv.vod.BuildConfig;
import com.calletro.babytv.vod.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * The app's settings and state: named properties from the settings file that ships with the app
 * (res/raw/app_settings.properties, one "name=value" a line), and the state set at start.
 */
public class AppData {

    public interface ILocalizationProvider {
        String get(String key, String defaultValue);
    }

    public enum ApplicationStore { google, amazon }

    /**
     * Name of the private preferences file that holds the persisted locale and localizations.
     */
    private static final String PREFERENCES = "app_data";
    private static final String KEY_LOCALE = "locale";
    private static final String KEY_LOCALIZATIONS = "localizations";
    private static final Gson gson = new Gson();

    private static Properties properties;
    /**
     * These fields are volatile so that a value set on one thread is seen by readers on other
     * threads; only the settings load is synchronized.
     */
    private static volatile String remoteConfigurationJson;
    private static volatile List<String> availableLocalizations;
    private static volatile Locale locale = Locale.getDefault();
    private static volatile ILocalizationProvider appLocalization;

    public static String getProperty(String name) {
        return getProperty(name, null);
    }

    /**
     * The default only when the file does not set the property (an empty value is set).
     */
    public static synchronized String getProperty(String name, String defaultValue) {
        // The settings load once, on the first call; synchronized keeps two threads from loading
        // them twice. A read error throws IllegalStateException and leaves properties null, so a
        // later call tries again.
        if (properties == null) {
            Properties loaded = new Properties();
            // Reads through a UTF-8 Reader, since Properties.load on an InputStream would assume
            // ISO-8859-1.
            try (Reader reader = new InputStreamReader(
                    AppContext.get().getResources().openRawResource(R.raw.app_settings), StandardCharsets.UTF_8)) {
                loaded.load(reader);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read the app settings", e);
            }
            properties = loaded;
        }
        return properties.getProperty(name, defaultValue);
    }

    public static String getRemoteConfigurationJson() {
        return remoteConfigurationJson;
    }

    public static void setRemoteConfigurationJson(String json) {
        remoteConfigurationJson = json;
    }

    /**
     * Until the remote configuration sets them, the localizations persisted at the last load.
     */
    public static List<String> getAvailableLocalizations() {
        // With nothing persisted, as on a first start before persistAppData has run, this gives an
        // empty list.
        if (availableLocalizations == null) {
            String json = preferences(AppContext.get()).getString(KEY_LOCALIZATIONS, null);
            availableLocalizations = json == null ? new ArrayList<>()
                    : gson.fromJson(json, new TypeToken<List<String>>() {}.getType());
        }
        return availableLocalizations;
    }

    public static void setAvailableLocalizations(List<String> localizations) {
        availableLocalizations = localizations;
    }

    public static Locale getLocale() {
        return locale;
    }

    public static void setLocale(Locale newLocale) {
        setLocale(newLocale, false);
    }

    /**
     * With persist, the locale is also kept (as Gson JSON) for getPersistedLocale at later starts.
     */
    public static void setLocale(Locale newLocale, boolean persist) {
        locale = newLocale;
        if (persist) {
            // apply writes in the background. The locale is stored as Gson JSON, so
            // getPersistedLocale returns that JSON text, not a Locale.
            preferences(AppContext.get()).edit().putString(KEY_LOCALE, gson.toJson(newLocale)).apply();
        }
    }

    public static String getPersistedLocale() {
        return preferences(AppContext.get()).getString(KEY_LOCALE, null);
    }

    public static void setAppLocalization(ILocalizationProvider provider) {
        appLocalization = provider;
    }

    public static void persistAppData(Context context) {
        // Goes through getAvailableLocalizations, so when nothing has been set it writes back the
        // persisted list, or an empty list.
        preferences(context).edit().putString(KEY_LOCALIZATIONS, gson.toJson(getAvailableLocalizations())).apply();
    }

    public static ApplicationStore getApplicationStore() {
        // valueOf needs the vendor flavor name to match a constant exactly (google or amazon); any
        // other name throws IllegalArgumentException.
        return ApplicationStore.valueOf(BuildConfig.FLAVOR_vendor);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
