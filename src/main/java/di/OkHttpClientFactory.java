/*
 * Supplies the request-signing OkHttpClient: each get resolves three providers, the signing
 * interceptor, the cache and the logging listener, and hands them to
 * NetworkModule.createOkHttpClient, then null-checks the client. No client is kept here, so every
 * get builds a fresh OkHttpClient from a new builder, with its own connection pool and dispatcher.
 */
package di;

import com.calletro.debugging.network.NetworkRequestListener;

import javax.inject.Provider;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import dagger.internal.Preconditions;

public final class OkHttpClientFactory implements Provider {
  public final NetworkModule module;

  /**
   * Yields the interceptor that the module installs as the client's application interceptor.
   */
  public final Provider<Interceptor> interceptorProvider;

  public final Provider<Cache> cacheProvider;

  public final Provider<NetworkRequestListener> loggingProvider;

  public OkHttpClientFactory(NetworkModule module, Provider<Interceptor> interceptorProvider,
      Provider<Cache> cacheProvider, Provider<NetworkRequestListener> loggingProvider) {
    this.module = module;
    this.interceptorProvider = interceptorProvider;
    this.cacheProvider = cacheProvider;
    this.loggingProvider = loggingProvider;
  }

  @Override
  public OkHttpClient get() {
    return provideInstance(module, interceptorProvider, cacheProvider, loggingProvider);
  }

  public static OkHttpClient provideInstance(NetworkModule module,
      Provider<Interceptor> interceptorProvider, Provider<Cache> cacheProvider,
      Provider<NetworkRequestListener> loggingProvider) {
    // Java evaluates these arguments left to right, so the interceptor provider, and through it
    // any signer it needs, is resolved before the cache and logging providers.
    return proxyProvideOKHttpClient(module, interceptorProvider.get(), cacheProvider.get(), loggingProvider.get());
  }

  public static OkHttpClientFactory create(NetworkModule module,
      Provider<Interceptor> interceptorProvider, Provider<Cache> cacheProvider,
      Provider<NetworkRequestListener> loggingProvider) {
    return new OkHttpClientFactory(module, interceptorProvider, cacheProvider, loggingProvider);
  }

  public static OkHttpClient proxyProvideOKHttpClient(NetworkModule instance,
      Interceptor requestSigningInterceptor, Cache cache,
      NetworkRequestListener networkLoggingInterceptor) {
    return Preconditions.checkNotNull(instance.createOkHttpClient(requestSigningInterceptor, cache, networkLoggingInterceptor), "Cannot return null from a non-@Nullable @Provides method");
  }
}
