/*
 * Builds the request-signing interceptor: get resolves a RequestSigner from the injected provider,
 * NetworkModule wraps it in an OKHttpRequestInterceptor, and the result is null-checked. It is
 * returned as a plain Interceptor, the type OkHttpClientFactory takes.
 */
package di;

import com.calletro.util.server.RequestSigner;

import javax.inject.Provider;

import okhttp3.Interceptor;

import dagger.internal.Preconditions;

public final class RequestSigningInterceptorFactory implements Provider {
  public final NetworkModule module;

  /**
   * Resolved on every get, so each interceptor gets whatever signer the provider returns at that
   * time.
   */
  public final Provider<RequestSigner> signerProvider;

  public RequestSigningInterceptorFactory(NetworkModule module,
      Provider<RequestSigner> signerProvider) {
    this.module = module;
    this.signerProvider = signerProvider;
  }

  @Override
  public Interceptor get() {
    return provideInstance(module, signerProvider);
  }

  public static Interceptor provideInstance(NetworkModule module,
      Provider<RequestSigner> signerProvider) {
    return proxyProvideRequestSigningInterceptor(module, signerProvider.get());
  }

  public static RequestSigningInterceptorFactory create(NetworkModule module,
      Provider<RequestSigner> signerProvider) {
    return new RequestSigningInterceptorFactory(module, signerProvider);
  }

  public static Interceptor proxyProvideRequestSigningInterceptor(NetworkModule instance,
      RequestSigner signer) {
    return Preconditions.checkNotNull(instance.createRequestSigningInterceptor(signer), "Cannot return null from a non-@Nullable @Provides method");
  }
}
