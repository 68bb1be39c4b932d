/*
 * Dagger component that supplies one AnalyticsStorage to the analytics agents. The builder fills
 * in a default AnalyticsStorageModule, and initialize wraps that module's factory in a DoubleCheck
 * provider. Each inject call then hands the provider's instance to the target's members injector,
 * so every agent injected by one component shares the same storage.
 */
package com.calletro.di.component;

import com.calletro.analytics.AnalyticsAgentUtil;
import com.calletro.analytics.AnalyticsAgentUtil_MembersInjector;
import com.calletro.analytics.BaseAnalyticsAgent;
import com.calletro.analytics.BaseAnalyticsAgent_MembersInjector;
import com.calletro.util.AnalyticsStorage.AnalyticsStorage;

import dagger.internal.DoubleCheck;

import javax.inject.Provider;

import di.AnalyticsStorageFactory;
import di.AnalyticsStorageModule;

public final class DaggerAnalyticsStorageComponent implements AnalyticsStorageComponent {
  public Provider<AnalyticsStorage> analyticsStorageProvider;

  public DaggerAnalyticsStorageComponent(AnalyticsStorageComponentBuilder builder) {
    initialize(builder);
  }

  public static AnalyticsStorageComponentBuilder builder() {
    return new AnalyticsStorageComponentBuilder();
  }

  /**
   * Same as builder().build() with no module set, so the default module is used.
   */
  public static AnalyticsStorageComponent create() {
    return new AnalyticsStorageComponentBuilder().build();
  }

  @SuppressWarnings("unchecked")
  public final void initialize(final AnalyticsStorageComponentBuilder builder) {
    // DoubleCheck creates the storage on the first get and returns that same instance for the life
    // of this component.
    this.analyticsStorageProvider =
        DoubleCheck.provider(AnalyticsStorageFactory.create(builder.analyticsStorageModule));
  }

  @Override
  public void inject(BaseAnalyticsAgent baseAnalyticsAgent) {
    injectBaseAnalyticsAgent(baseAnalyticsAgent);
  }

  @Override
  public void inject(AnalyticsAgentUtil analyticsAgentUtil) {
    injectAnalyticsAgentUtil(analyticsAgentUtil);
  }

  public final BaseAnalyticsAgent injectBaseAnalyticsAgent(BaseAnalyticsAgent instance) {
    BaseAnalyticsAgent_MembersInjector.injectStorage(instance, analyticsStorageProvider.get());
    return instance;
  }

  public final AnalyticsAgentUtil injectAnalyticsAgentUtil(AnalyticsAgentUtil instance) {
    AnalyticsAgentUtil_MembersInjector.injectAnalyticsStorage(
        instance, analyticsStorageProvider.get());
    return instance;
  }

  public static final class AnalyticsStorageComponentBuilder {
    public AnalyticsStorageModule analyticsStorageModule;

    public AnalyticsStorageComponentBuilder() {}

    public AnalyticsStorageComponent build() {
      // A module that was never set is created with its no-argument constructor rather than
      // rejected.
      if (analyticsStorageModule == null) {
        this.analyticsStorageModule = new AnalyticsStorageModule();
      }
      return new DaggerAnalyticsStorageComponent(this);
    }
  }
}
