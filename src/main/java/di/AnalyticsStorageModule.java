/*
 * Builds a fresh AnalyticsStorage on each call; nothing here caches it.
 */
package di;

import com.calletro.util.AnalyticsStorage.AnalyticsStorage;

public class AnalyticsStorageModule {

  public AnalyticsStorage analyticsStorage() {
    return new AnalyticsStorage();
  }
}
