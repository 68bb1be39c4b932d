/*
 * Supplies an OkHttpClient without the signing interceptor: each get resolves the cache provider,
 * then the logging provider, passes both to NetworkModule.createOkHttpClientWithoutSigning and
 * null-checks the result. Apart from the missing signer, this client gets the same TLS, pinning,
 * cache, logging and dynamic interceptor setup as the signed one.
 */
package di;

import com.calletro.debugging.network.NetworkRequestListener;

import javax.inject.Provider;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import dagger.internal.Preconditions;

public final class OkHttpClientWithoutSigningFactory implements Provider {
  public final NetworkModule module;

  /**
   * Resolved on each get; the client receives whatever Cache this provider returns at that moment.
   */
  public final Provider<Cache> cacheProvider;

  public final Provider<NetworkRequestListener> loggingProvider;

  public OkHttpClientWithoutSigningFactory(NetworkModule module, Provider<Cache> cacheProvider,
      Provider<NetworkRequestListener> loggingProvider) {
    this.module = module;
    this.cacheProvider = cacheProvider;
    this.loggingProvider = loggingProvider;
  }

  @Override
  public OkHttpClient get() {
    return provideInstance(module, cacheProvider, loggingProvider);
  }

  public static OkHttpClient provideInstance(NetworkModule module, Provider<Cache> cacheProvider,
      Provider<NetworkRequestListener> loggingProvider) {
    return proxyProvideOKHttpClientWithoutRequestSigning(module, cacheProvider.get(), loggingProvider.get());
  }

  public static OkHttpClientWithoutSigningFactory create(NetworkModule module,
      Provider<Cache> cacheProvider, Provider<NetworkRequestListener> loggingProvider) {
    return new OkHttpClientWithoutSigningFactory(module, cacheProvider, loggingProvider);
  }

  public static OkHttpClient proxyProvideOKHttpClientWithoutRequestSigning(NetworkModule instance,
      Cache cache, NetworkRequestListener networkLoggingInterceptor) {
    // Fails with this message if the module returns null.
    return Preconditions.checkNotNull(instance.createOkHttpClientWithoutSigning(cache, networkLoggingInterceptor), "Cannot return null from a non-@Nullable @Provides method");
  }
}
