package com.calletro.analytics

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.calletro.analytics.adapters.IAnalyticsAdapter
import com.calletro.analytics.mapper.AnalyticsEvent
import com.calletro.di.component.ComponentProvider
import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.PluginManager
import com.calletro.util.AnalyticsStorage.AnalyticsStorage
import com.calletro.util.AppContext
import java.util.TreeMap
import javax.inject.Inject

/**
 * The process-wide analytics hub. An event goes to every enabled plugin that is an analytics
 * adapter, and through each enabled analytics agent's mapper to that agent; what the agents log is
 * shown as a debug toast at the level chosen in the X-ray tools.
 */
class AnalyticsAgentUtil private constructor() {

    /** Debug toast levels, in the order of R.array.xray_analytics_toasts_levels. */
    enum class ToastLevel { none, events, eventsWithParams }

    @Inject
    lateinit var analyticsStorage: AnalyticsStorage

    private var toastLevel = ToastLevel.none

    init {
        // Injected in the constructor, so analyticsStorage is set before the lazy getInstance
        // first returns the hub.
        ComponentProvider.getInstance().getAnalyticsStorageComponent().inject(this)
    }

    fun getToastLevel(): ToastLevel = toastLevel

    fun setToastLevel(level: ToastLevel) {
        toastLevel = level
    }

    /**
     * At level none nothing is shown. Null params show as "{}", e.g. logEvent("play") at
     * eventsWithParams shows "play {}".
     */
    internal fun showToast(eventName: String, params: Map<String, String>?) {
        val text = when (toastLevel) {
            ToastLevel.none -> return
            ToastLevel.events -> eventName
            ToastLevel.eventsWithParams -> "$eventName ${params.orEmpty()}"
        }
        // Toasts need a looper thread, and posting to the main looper lets agents log from any
        // thread.
        Handler(Looper.getMainLooper()).post { Toast.makeText(AppContext.get(), text, Toast.LENGTH_SHORT).show() }
    }

    companion object {
        const val TAG = "AnalyticsAgentUtil"

        private val hub by lazy { AnalyticsAgentUtil() }

        @JvmStatic
        fun getInstance(): AnalyticsAgentUtil = hub

        @JvmStatic
        fun logEvent(eventName: String) {
            // Only GENERAL plugins get events. A plugin that is both an adapter and an agent gets
            // both routes.
            PluginManager.getInstance().getInitiatedPlugins(Plugin.Type.GENERAL).forEach {
                (it.instance as? IAnalyticsAdapter)?.routeEvent(eventName, TreeMap())
                val agent = it.instance as? BaseAnalyticsAgent ?: return@forEach
                // The agent's mapper may rename the event or change its params. A null result
                // drops the event for that agent only.
                val event = agent.mapper.map(AnalyticsEvent(eventName, null)) ?: return@forEach
                if (event.params.isNullOrEmpty()) agent.logEvent(event.name)
                else agent.logEvent(event.name, TreeMap(event.params))
            }
        }
    }
}
