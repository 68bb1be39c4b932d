package com.calletro.analytics.mapper

/**
 * Callers use the returned event, not the input, so a rule may rename it or replace its params.
 */
interface IMapper {
    /** The event as the rules make it, or null when it is dropped. */
    fun map(event: AnalyticsEvent): AnalyticsEvent?
}
