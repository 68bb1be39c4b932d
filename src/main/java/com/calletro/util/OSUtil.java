package com.calletro.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;

import com.calletro.babytv.vod.BuildConfig;

/**
 * Facts about the device and the app build.
 */
public class OSUtil {

    /**
     * The build decides: the tv flavors are TV apps, whatever size the device reports.
     */
    public static boolean isTv() {
        return "tv".equals(BuildConfig.FLAVOR_platform);
    }

    /**
     * A smallest screen width of 600dp or more; TVs may report this too.
     */
    public static boolean isTablet() {
        return AppContext.get().getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static String getDeviceIdentifier(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getPackageName() {
        return BuildConfig.APPLICATION_ID;
    }

    public static String getBundleId() {
        return getPackageName();
    }

    public static String getAppVersion(Context context) {
        return BuildConfig.VERSION_NAME;
    }

    public static String getZappAppVersion() {
        return BuildConfig.VERSION_NAME;
    }

    public static int getAppVersionCode(Context context) {
        return BuildConfig.VERSION_CODE;
    }

    public static int getAPIVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getApplicationName() {
        Context context = AppContext.get();
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static int convertDPToPixels(int dp) {
        return Math.round(dp * AppContext.get().getResources().getDisplayMetrics().density);
    }

    /**
     * 0 when the app has no drawable of that name.
     */
    public static int getDrawableResourceIdentifier(String name) {
        Context context = AppContext.get();
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * An inflater of the given context itself, so inflated views keep that context.
     */
    public static LayoutInflater getLayoutInflater(Context context) {
        return LayoutInflater.from(context);
    }
}
