package com.calletro.util.AnalyticsStorage

/**
 * Analytics state shared by the analytics hub and every agent: DaggerAnalyticsStorageComponent
 * injects one instance into each.
 */
class AnalyticsStorage
