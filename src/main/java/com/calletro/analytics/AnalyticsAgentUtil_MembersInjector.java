package com.calletro.analytics;

import com.calletro.util.AnalyticsStorage.AnalyticsStorage;

/** Sets AnalyticsAgentUtil's injected field, as Dagger generates it. */
public final class AnalyticsAgentUtil_MembersInjector {
  /**
   * Only assigns the field. analyticsStorage throws on read until this has run.
   */
  public static void injectAnalyticsStorage(AnalyticsAgentUtil instance, AnalyticsStorage analyticsStorage) {
    instance.analyticsStorage = analyticsStorage;
  }
}
