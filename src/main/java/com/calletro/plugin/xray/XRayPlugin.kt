package com.calletro.plugin.xray

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.calletro.identityservice.UUIDUtil
import com.calletro.plugin.xray.sinks.TimingSink
import com.calletro.plugin.xray.sinks.WebSocketSink
import com.calletro.plugin.xray.ui.SettingsToolsActivity
import com.calletro.util.AppContext
import com.calletro.util.AppData
import com.calletro.xray.core.ISink
import com.calletro.xray.core.XRay
import java.io.Closeable
import xray.sinks.IPLoggerSink
import xray.sinks.ValidationSink

/**
 * The X-ray plugin: owns the logging settings and registers with the X-ray core the sinks they turn
 * on. The app starts it with [start].
 */
class XRayPlugin private constructor() {

    /**
     * Timing logging is kept in the preferences; the websocket and log server addresses come from
     * the settings file (an empty one: no such sink).
     */
    data class Settings(
        private var timingLoggingEnabled: Boolean? = null,
        val webSocketUrl: String? = AppData.getProperty("xray_websocket_url"),
        val logUrl: String? = AppData.getProperty("xray_log_url")
    ) {
        fun isTimingLoggingEnabled(): Boolean? = timingLoggingEnabled

        fun setTimingLoggingEnabled(enabled: Boolean) {
            timingLoggingEnabled = enabled
        }
    }

    /**
     * Timing logging starts from the stored flag, which is off when never set. The addresses come
     * from the settings file.
     */
    private var settings = Settings(prefs().getBoolean(TIMING_LOGGING, false))

    // The validation flag takes effect at the next start (its description says so).
    private val validate = ValidationSink.isEnabled()

    // Registered sinks by what they were made from, so an update replaces only the changed ones.
    private val sinks = mutableMapOf<String, ISink>()

    /**
     * A copy: changing it has no effect until it is passed to updateSettings.
     */
    fun getSettings(): Settings = settings.copy()

    @Synchronized
    fun updateSettings(s: Settings) {
        settings = s.copy()
        // A null timing flag is stored as off.
        prefs().edit().putBoolean(TIMING_LOGGING, s.isTimingLoggingEnabled() == true).apply()
        registerSinks()
    }

    @Synchronized
    private fun registerSinks() {
        // Keys name what a sink is made from. A changed URL makes a new key ("log <old>" becomes
        // "log <new>"), so the old sink is removed from X-ray and then closed, and a new one is
        // made. Sinks whose key is unchanged are kept.
        val wanted = mutableMapOf<String, () -> ISink>()
        // One timing sink at most: each new one truncates the shared timings file.
        if (settings.isTimingLoggingEnabled() == true) wanted["timing"] = ::TimingSink
        if (validate) wanted["validation"] = ::ValidationSink
        // An empty or missing URL adds no sink.
        settings.webSocketUrl?.takeIf { it.isNotEmpty() }?.let { wanted["websocket $it"] = { WebSocketSink(it) } }
        settings.logUrl?.takeIf { it.isNotEmpty() }?.let { wanted["log $it"] = { IPLoggerSink(it, UUIDUtil.getUUID()) } }
        (sinks.keys - wanted.keys).forEach { key ->
            sinks.remove(key)?.let { XRay.removeSink(it); (it as? Closeable)?.close() }
        }
        (wanted.keys - sinks.keys).forEach { key -> sinks[key] = wanted.getValue(key)().also(XRay::addSink) }
    }

    companion object {
        private const val TIMING_LOGGING = "timing_logging"
        private var instance: XRayPlugin? = null

        @JvmStatic
        fun getInstance(): XRayPlugin? = instance

        /**
         * The app's start calls this once: it registers the feature flags, then the sinks that the
         * settings turn on, and posts X-ray's notification. Later calls return the running plugin
         * and post the notification again (the same id: it replaces the shown one).
         */
        @JvmStatic
        @Synchronized
        fun start(): XRayPlugin = (instance ?: run {
            // Registered before the plugin is made, because the constructor reads the validation
            // flag.
            ValidationSink.registerFlag()
            // instance is set before the sinks are made, so getInstance returns the plugin while
            // they are created.
            XRayPlugin().also { instance = it; it.registerSinks() }
        }).also { postNotification() }

        /** X-ray's notification, on its own channel: a tap opens the tools screen. */
        private fun postNotification() {
            val context = AppContext.get()
            val manager = NotificationManagerCompat.from(context)
            // Creating a channel that already exists changes no more than its name, so each post
            // can create it.
            manager.createNotificationChannel(
                NotificationChannelCompat.Builder("xray", NotificationManagerCompat.IMPORTANCE_LOW).setName("X-ray").build()
            )
            val tools = Intent(context, SettingsToolsActivity::class.java)
            // Id 1 on every post replaces the shown notification. Android 12 and later require a
            // mutability flag such as FLAG_IMMUTABLE on each PendingIntent.
            manager.notify(
                1, NotificationCompat.Builder(context, "xray")
                    .setSmallIcon(android.R.drawable.ic_menu_manage)
                    .setContentTitle("X-ray")
                    .setContentText("Tools")
                    .setContentIntent(PendingIntent.getActivity(context, 0, tools, PendingIntent.FLAG_IMMUTABLE))
                    .build()
            )
        }

        private fun prefs() = AppContext.get().getSharedPreferences("xray", Context.MODE_PRIVATE)
    }
}
