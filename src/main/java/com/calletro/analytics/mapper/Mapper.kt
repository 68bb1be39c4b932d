/*
 * Events pass through map under the instance lock, which also guards setConfiguration, so a
 * configuration swap never lands mid-event. The first rule whose regex fully matches the name, or
 * whose event equals it, is handed to applyEventRule; if none matches, the configuration's
 * strategy decides. For each event a fresh StateHolder copies the parameters, and every rule read
 * removes what it takes, so whatever is left afterwards is treated as unlisted. A typed source
 * such as "ctx/key" is read from session or local storage, or from the custom-properties JSON,
 * instead of from the event's own parameters.
 */
package com.calletro.analytics.mapper

import com.calletro.analytics.AnalyticsAgentUtil
import com.calletro.session.SessionStorage
import com.calletro.storage.LocalStorage
import com.calletro.util.APLogger
import org.json.JSONObject

/**
 * Maps analytics events by the configured rules: drops, renames or reshapes their parameters.
 * Events that match no rule are handled by the configuration's strategy.
 */
class Mapper : IMapper {
    /**
     * Stays null until setConfiguration is called, and until then map returns every event
     * unchanged.
     */
    private var configuration: MapperConfiguration? = null

    /**
     * Holds the state for one event; it is created anew by each applyEventRule call and never
     * shared between events.
     */
    class StateHolder(private val event: AnalyticsEvent) {
        val originalParams: MutableMap<String, String> = (event.params?.toMutableMap() ?: mutableMapOf())
        /**
         * Until some rule reads this source, the raw string stays in originalParams and counts as
         * an ordinary leftover; a malformed string makes JSONObject throw on first access.
         */
        private val acp: JSONObject? by lazy {
            val acpString = originalParams.remove(ValueSourceType.analyticsCustomProperties.name)
            acpString?.let { JSONObject(acpString) }
        }

        private val eventName: String
            get() = event.name

        /**
         * opt yields null for an absent key, and any other JSON value is turned into its string
         * form.
         */
        private fun resolveACP(key: String?, required: Boolean): String? {
            val resolvedValue = acp?.opt(key)?.toString()

            if (resolvedValue == null && required)
                APLogger.error(AnalyticsAgentUtil.TAG, "Event $eventName failed to resolve analyticsCustomProperties key $key")

            return resolvedValue
        }

        /**
         * The key is split at the first dot, so "user.id" reads key "id" from storage "user",
         * "a.b.c" reads "b.c" from "a", and "id" uses the default namespaces; session storage is
         * asked before local storage.
         */
        private fun resolveStorage(key: String, required: Boolean): String? {
            // "storage.key" or just "key" for the default storage
            fun split(key: String): Pair<String?, String> {
                val pos = key.indexOf(".")
                if (pos == -1) {
                    return Pair(null, key)
                }
                return Pair(key.substring(0, pos), key.substring(pos + 1))
            }

            val pair = split(key)
            val storageName = pair.first
            val storageKey = pair.second

            val resolvedValue = SessionStorage.get(storageKey, storageName
                    ?: SessionStorage.DEFAULT_NAMESPACE)
                    ?: LocalStorage.get(storageKey, storageName ?: LocalStorage.DEFAULT_NAMESPACE)

            if (resolvedValue == null) {
                if (required) APLogger.error(AnalyticsAgentUtil.TAG, "Event $eventName failed to resolve storage parameter $key")

                return null
            }

            return resolvedValue
        }

        private fun resolveValue(type: String, key: String, required: Boolean): String? = when (type) {
            ValueSourceType.analyticsCustomProperties.prefix -> resolveACP(key, required)
            ValueSourceType.ctx.prefix -> resolveStorage(key, required)
            else -> {
                APLogger.error(AnalyticsAgentUtil.TAG, "Event $eventName failed to resolve parameter $key, unsupported source type $type")
                null
            }
        }

        /**
         * Removal keeps a key from reaching the leftovers, but a second read of the same key
         * returns null.
         */
        fun popValue(key: String, required: Boolean): String? {
            val value = originalParams.remove(key) // it's key, not source

            if (value == null && required) {
                APLogger.error(AnalyticsAgentUtil.TAG, "Event $eventName has missing parameter $key or it was used twice")
            }
            return value
        }

        /**
         * The source is split at the first "/": "ctx/user.id" goes to storage lookup with key
         * "user.id", while "price" pops the event parameter "price".
         */
        fun resolveSource(source: String, required: Boolean): String? {
            val pos = source.indexOf(CTX_DELIM)
            if (pos == -1) {
                return popValue(source, required)
            }
            val type = source.substring(0, pos)
            val key = source.substring(pos + 1)

            return resolveValue(type, key, required)
        }
    }

    /**
     * If no value is found, the caller leaves the key out of the output entirely.
     */
    private fun applyParamRule(key: String, rule: ParamRule, holder: StateHolder): String? =
        when {
            rule.source == null -> holder.popValue(key, rule.optional == false)
            // source is either a parameter of the current event or a typed reference (ctx storage or analyticsCustomProperties)
            // it's required only when optional is explicitly false
            else -> holder.resolveSource(rule.source!!, rule.optional == false)
        }

    private fun applyEventRule(rule: EventRule, event: AnalyticsEvent, matcher: IMatcher?): AnalyticsEvent? {
        if (rule.ignore == true) return null

        val holder = StateHolder(event)
        val newParams = mutableMapOf<String, String>()

        // Excluded keys go before any rule runs, so no rule can read them and they never show up
        // as leftovers.
        rule.excludeParams?.let { holder.originalParams.keys.removeAll(it) }

        rule.params?.forEach { (key, param) ->
            applyParamRule(key, param, holder)?.let { newParams[key] = it }
        }

        // Leftovers are put in after the rule outputs, so a leftover "x" overwrites a
        // rule-produced "x" that came from another source.
        if (holder.originalParams.isNotEmpty()) {
            when (rule.strategy) {
                Strategy.allowUnlisted -> newParams.putAll(holder.originalParams)
                Strategy.warnUnlisted -> {
                    APLogger.warn(AnalyticsAgentUtil.TAG, "Event ${event.name} has excess params ${holder.originalParams}")
                    newParams.putAll(holder.originalParams)
                }
                else -> {}
            }
        }

        val rename = rule.rename
        return when {
            // without rename the event keeps its name; with a regex match, capture groups are substituted into rename
            rename.isNullOrEmpty() -> AnalyticsEvent(event.name, newParams)
            matcher != null -> {
                val replacedRenameTemplate = matcher.replaceAll(rename)
                AnalyticsEvent(replacedRenameTemplate, newParams)
            }
            else -> AnalyticsEvent(rename, newParams)
        }
    }

    override fun map(event: AnalyticsEvent): AnalyticsEvent? {
        synchronized(this) {
            val config = configuration ?: return event

            // Rules are tried in list order and only the first match is applied, even when it
            // returns null because of ignore.
            for (eventRule in config.rules) {
                // When regex is set, event is not consulted, and the regex must match the whole
                // name.
                if (eventRule.regex != null) {
                    val matcher = eventRule.regex!!.matcher(event.name)
                    if (matcher.matches()) {
                        return applyEventRule(eventRule, event, matcher)
                    }
                } else {
                    if (eventRule.event == event.name) {
                        return applyEventRule(eventRule, event, null)
                    }
                }
            }

            // default strategy
            return when (config.strategy) {
                Strategy.allowUnlisted -> event
                Strategy.warnUnlisted -> {
                    APLogger.warn(AnalyticsAgentUtil.TAG, "Unlisted event ${event.name}")
                    event
                }
                Strategy.blockUnlisted -> null
            }
        }
    }

    fun setConfiguration(config: MapperConfiguration) {
        synchronized(this) { configuration = config }
    }

    companion object {
        /**
         * Separates the source type prefix from its key in a param rule's source.
         */
        const val CTX_DELIM = "/"
    }
}
