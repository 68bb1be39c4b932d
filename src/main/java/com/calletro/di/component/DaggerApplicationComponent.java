/*
 * Dagger component that wires the app's networking graph from an ApplicationModule and a
 * NetworkModule. initialize creates one DoubleCheck provider per binding, so each object is built
 * on its first request and then reused for this component. Two HTTP stacks come out of it. One is
 * a client with the request-signing interceptor, wrapped as an OkHttpWrapper; the other is a
 * client built without that interceptor, wrapped as a GeneralOkHttpWrapper. Both clients take the
 * same cache and network request listener, and the accessors only read the providers.
 */
package com.calletro.di.component;

import android.app.Application;
import android.content.Context;

import com.calletro.debugging.network.NetworkRequestListener;
import com.calletro.util.server.GeneralOkHttpWrapper;
import com.calletro.util.server.OkHttpWrapper;
import com.calletro.util.server.RequestSigner;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import di.OkHttpWrapperFactory;
import di.ApplicationFactory;
import di.ApplicationModule;
import di.LoggingInterceptorFactory;
import di.CacheFactory;
import di.ContextFactory;
import di.GeneralOkHttpWrapperFactory;
import di.OkHttpClientWithoutSigningFactory;
import di.RequestSigningInterceptorFactory;
import di.NetworkModule;
import di.OkHttpClientFactory;
import di.RequestSignerFactory;

public final class DaggerApplicationComponent implements ApplicationComponent {
  public Provider<Application> applicationProvider;

  public Provider<Context> contextProvider;

  public Provider<RequestSigner> requestSignerProvider;

  public Provider<Interceptor> interceptorProvider;

  public Provider<Cache> cacheProvider;

  public Provider<NetworkRequestListener> networkRequestListenerProvider;

  public Provider<OkHttpClient> okHttpClientProvider;

  public Provider<OkHttpWrapper> calletro2ClientProvider;

  public Provider<OkHttpClient> generalOkHttpClientProvider;

  public Provider<GeneralOkHttpWrapper> generalHttpClientProvider;

  public DaggerApplicationComponent(ApplicationComponentBuilder builder) {
    initialize(builder);
  }

  public static ApplicationComponentBuilder builder() {
    return new ApplicationComponentBuilder();
  }

  @SuppressWarnings("unchecked")
  public final void initialize(final ApplicationComponentBuilder builder) {
    this.applicationProvider =
        DoubleCheck.provider(
            ApplicationFactory.create(builder.applicationModule));
    // The Context binding is read only by context(); no other provider here depends on it.
    this.contextProvider = DoubleCheck.provider(ContextFactory.create(builder.applicationModule));
    this.requestSignerProvider =
        DoubleCheck.provider(RequestSignerFactory.create(builder.networkModule));
    this.interceptorProvider =
        DoubleCheck.provider(
            RequestSigningInterceptorFactory.create(
                builder.networkModule, requestSignerProvider));
    // Built from the Application provider and shared by both clients through this single provider.
    this.cacheProvider =
        DoubleCheck.provider(
            CacheFactory.create(
                builder.networkModule, applicationProvider));
    this.networkRequestListenerProvider =
        DoubleCheck.provider(LoggingInterceptorFactory.create(builder.networkModule));
    this.okHttpClientProvider =
        DoubleCheck.provider(
            OkHttpClientFactory.create(
                builder.networkModule,
                interceptorProvider,
                cacheProvider,
                networkRequestListenerProvider));
    this.calletro2ClientProvider =
        DoubleCheck.provider(
            OkHttpWrapperFactory.create(
                builder.networkModule, okHttpClientProvider));
    // Unlike the signing client above, this factory is given no interceptor provider.
    this.generalOkHttpClientProvider =
        DoubleCheck.provider(
            OkHttpClientWithoutSigningFactory.create(
                builder.networkModule, cacheProvider, networkRequestListenerProvider));
    this.generalHttpClientProvider =
        DoubleCheck.provider(
            GeneralOkHttpWrapperFactory.create(
                builder.networkModule, generalOkHttpClientProvider));
  }

  @Override
  public Application application() {
    return applicationProvider.get();
  }

  @Override
  public Context context() {
    return contextProvider.get();
  }

  @Override
  public OkHttpWrapper getCalletro2Client() {
    return calletro2ClientProvider.get();
  }

  @Override
  public GeneralOkHttpWrapper getGeneralHttpClient() {
    return generalHttpClientProvider.get();
  }

  public static final class ApplicationComponentBuilder {
    public ApplicationModule applicationModule;

    public NetworkModule networkModule;

    public ApplicationComponentBuilder() {}

    public ApplicationComponent build() {
      // ApplicationModule has no default and must come from setApplicationModule, or build throws;
      // NetworkModule falls back to a new instance.
      if (applicationModule == null) {
        throw new IllegalStateException(ApplicationModule.class.getCanonicalName() + " must be set");
      }
      if (networkModule == null) {
        this.networkModule = new NetworkModule();
      }
      return new DaggerApplicationComponent(this);
    }

    public ApplicationComponentBuilder setApplicationModule(ApplicationModule applicationModule) {
      // Null is rejected when the module is set, so the check in build only catches a module that
      // was never set.
      this.applicationModule = Preconditions.checkNotNull(applicationModule);
      return this;
    }
  }
}
