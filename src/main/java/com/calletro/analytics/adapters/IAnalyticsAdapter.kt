package com.calletro.analytics.adapters

import java.util.TreeMap

/** Takes the analytics events it knows; each route returns true when it handled the event. */
interface IAnalyticsAdapter {
    /**
     * AnalyticsAgentUtil.logEvent passes an empty map here, never null, and ignores the result.
     */
    fun routeEvent(event: String?, params: TreeMap<String, String>?): Boolean

    fun routeTimedEventStart(event: String?, params: TreeMap<String, String>?): Boolean

    fun routeTimedEventEnd(event: String?, params: TreeMap<String, String>?): Boolean
}
