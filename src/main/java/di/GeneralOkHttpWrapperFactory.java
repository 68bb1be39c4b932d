/*
 * Builds a GeneralOkHttpWrapper around an OkHttpClient: get pulls a client from the injected
 * provider, passes it to NetworkModule, and null-checks the wrapper it gets back, so which client
 * is wrapped depends only on the provider given to the constructor.
 */
package di;

import com.calletro.util.server.GeneralOkHttpWrapper;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import dagger.internal.Preconditions;

public final class GeneralOkHttpWrapperFactory implements Provider {
  public final NetworkModule module;

  /**
   * Queried once per get, so a provider that builds new clients yields a new client per wrapper.
   */
  public final Provider<OkHttpClient> clientProvider;

  public GeneralOkHttpWrapperFactory(NetworkModule module,
      Provider<OkHttpClient> clientProvider) {
    this.module = module;
    this.clientProvider = clientProvider;
  }

  @Override
  public GeneralOkHttpWrapper get() {
    return provideInstance(module, clientProvider);
  }

  public static GeneralOkHttpWrapper provideInstance(NetworkModule module,
      Provider<OkHttpClient> clientProvider) {
    return proxyProvideGeneralOkHttpWrapper(module, clientProvider.get());
  }

  public static GeneralOkHttpWrapperFactory create(NetworkModule module,
      Provider<OkHttpClient> clientProvider) {
    return new GeneralOkHttpWrapperFactory(module, clientProvider);
  }

  public static GeneralOkHttpWrapper proxyProvideGeneralOkHttpWrapper(NetworkModule instance,
      OkHttpClient client) {
    return Preconditions.checkNotNull(instance.createGeneralOkHttpWrapper(client), "Cannot return null from a non-@Nullable @Provides method");
  }
}
