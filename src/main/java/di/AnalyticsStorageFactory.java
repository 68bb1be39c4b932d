/*
 * Supplies AnalyticsStorage instances on demand by delegating to AnalyticsStorageModule; get,
 * provideInstance and the proxy method form one chain ending in a null check, so each call yields
 * whatever the module returns, here a new object every time.
 */
package di;

import com.calletro.util.AnalyticsStorage.AnalyticsStorage;

import javax.inject.Provider;

import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AnalyticsStorageFactory implements Provider {
  public final AnalyticsStorageModule module;

  public AnalyticsStorageFactory(AnalyticsStorageModule module) {
    this.module = module;
  }

  @Override
  public AnalyticsStorage get() {
    return provideInstance(module);
  }

  public static AnalyticsStorage provideInstance(AnalyticsStorageModule module) {
    return proxyAnalyticsStorageProvides(module);
  }

  public static AnalyticsStorageFactory create(AnalyticsStorageModule module) {
    return new AnalyticsStorageFactory(module);
  }

  // Rejects a null result from the module with an exception carrying this message.
  public static AnalyticsStorage proxyAnalyticsStorageProvides(AnalyticsStorageModule instance) {
    return Preconditions.checkNotNull(instance.analyticsStorage(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
