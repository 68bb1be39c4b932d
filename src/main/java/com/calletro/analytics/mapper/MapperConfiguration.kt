/*
 * Holds the ordered event rules and the fallback strategy for events that no rule matches.
 */
package com.calletro.analytics.mapper

data class MapperConfiguration(
        var rules: MutableList<EventRule> = mutableListOf(),
        var strategy: Strategy = Strategy.allowUnlisted
)
