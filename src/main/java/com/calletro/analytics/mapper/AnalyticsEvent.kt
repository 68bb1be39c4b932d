/*
 * An event name with optional params, what a mapper takes and returns.
 */
package com.calletro.analytics.mapper

data class AnalyticsEvent(val name: String, val params: Map<String, String>?)
