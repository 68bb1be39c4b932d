package com.calletro.analytics

import com.calletro.analytics.mapper.IPattern
import com.calletro.analytics.mapper.Mapper
import com.calletro.analytics.mapper.MapperConfiguration
import com.calletro.analytics.mapper.RegexPattern
import com.calletro.di.component.ComponentProvider
import com.calletro.plugin_manager.GenericPluginI
import com.calletro.util.AnalyticsStorage.AnalyticsStorage
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.util.TreeMap
import javax.inject.Inject

/**
 * Base of the analytics agents, which are plugins. AnalyticsAgentUtil passes every event through
 * the agent's [mapper] before the agent logs it; the plugin configuration's [MAPPER_KEY] object
 * (a MapperConfiguration in JSON) configures the mapper.
 */
abstract class BaseAnalyticsAgent : GenericPluginI {

    @Inject
    lateinit var storage: AnalyticsStorage

    val mapper = Mapper()

    init {
        // This runs in the base init, so the storage is injected before any subclass initializer
        // runs.
        ComponentProvider.getInstance().getAnalyticsStorageComponent().inject(this)
    }

    /**
     * The default only shows the debug toast. An override that skips super shows none.
     */
    open fun logEvent(eventName: String) = AnalyticsAgentUtil.getInstance().showToast(eventName, null)

    open fun logEvent(eventName: String, params: TreeMap<String, String>) =
        AnalyticsAgentUtil.getInstance().showToast(eventName, params)

    /**
     * A missing mapper value, or one that is not a JsonElement, leaves the mapper's configuration
     * as it was.
     */
    override fun setPluginConfigurationParams(params: Map<*, *>?) {
        (params?.get(MAPPER_KEY) as? JsonElement)?.let {
            mapper.setConfiguration(gson.fromJson(it, MapperConfiguration::class.java))
        }
    }

    companion object {
        const val MAPPER_KEY = "mapper"

        /**
         * Patterns are plain JSON strings, compiled while parsing. An invalid regex makes the
         * whole fromJson call throw.
         */
        private val gson = GsonBuilder()
            .registerTypeAdapter(IPattern::class.java, JsonDeserializer { json, _, _ -> RegexPattern(json.asString) })
            .create()
    }
}
