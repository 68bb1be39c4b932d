package com.calletro.analytics.mapper

/**
 * Exactly one of event or regex is expected per rule; when regex is set, the event field is
 * ignored.
 */
data class EventRule(
        var event: String? = null, // source event as string, only NOT NULL if no regex
        var ignore: Boolean? = false, // if set, ignore this source event
        var params: Map<String, ParamRule>? = null, // extra rules for parameters
        var rename: String? = null, // target event name, can contain capture groups from regex
        var excludeParams: Set<String>? = null, // params removed from the source event before the rule is applied
        var regex: IPattern? = null, // source event as regex, only NOT NULL if no event name
        var strategy: Strategy = Strategy.allowUnlisted
)
