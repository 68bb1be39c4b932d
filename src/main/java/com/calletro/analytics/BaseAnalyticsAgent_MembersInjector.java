package com.calletro.analytics;

import com.calletro.util.AnalyticsStorage.AnalyticsStorage;

/** Sets BaseAnalyticsAgent's injected field, as Dagger generates it. */
public final class BaseAnalyticsAgent_MembersInjector {
  /**
   * Only assigns the field. storage throws on read until this has run.
   */
  public static void injectStorage(BaseAnalyticsAgent instance, AnalyticsStorage storage) {
    instance.storage = storage;
  }
}
