/*
 * Supplies the request signer from NetworkModule, null-checked, with no dependencies of its own;
 * its type is what RequestSigningInterceptorFactory takes a provider of.
 */
package di;

import com.calletro.util.server.RequestSigner;

import javax.inject.Provider;

import dagger.internal.Preconditions;

public final class RequestSignerFactory implements Provider {
  public final NetworkModule module;

  public RequestSignerFactory(NetworkModule module) {
    this.module = module;
  }

  @Override
  public RequestSigner get() {
    return provideInstance(module);
  }

  public static RequestSigner provideInstance(NetworkModule module) {
    return proxyProvideOKHttpRequestSigner(module);
  }

  public static RequestSignerFactory create(NetworkModule module) {
    return new RequestSignerFactory(module);
  }

  /**
   * Each call yields a new RequestSignerImpl, since the module constructs one per call.
   */
  public static RequestSigner proxyProvideOKHttpRequestSigner(NetworkModule instance) {
    return Preconditions.checkNotNull(instance.createRequestSigner(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
