/*
 * Wraps an OkHttpClient in an OkHttpWrapper: get pulls a client from the injected provider, passes
 * it to NetworkModule.createOkHttpWrapper and null-checks the wrapper.
 */
package di;

import com.calletro.util.server.OkHttpWrapper;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import dagger.internal.Preconditions;

public final class OkHttpWrapperFactory implements Provider {
  public final NetworkModule module;

  /**
   * Resolved on each get, so the wrapper wraps whichever client this provider yields; the module
   * adds no configuration of its own.
   */
  public final Provider<OkHttpClient> clientProvider;

  public OkHttpWrapperFactory(NetworkModule module, Provider<OkHttpClient> clientProvider) {
    this.module = module;
    this.clientProvider = clientProvider;
  }

  @Override
  public OkHttpWrapper get() {
    return provideInstance(module, clientProvider);
  }

  public static OkHttpWrapper provideInstance(NetworkModule module,
      Provider<OkHttpClient> clientProvider) {
    return proxyProvideOkHttpWrapper(module, clientProvider.get());
  }

  public static OkHttpWrapperFactory create(NetworkModule module,
      Provider<OkHttpClient> clientProvider) {
    return new OkHttpWrapperFactory(module, clientProvider);
  }

  /**
   * The module returns a new wrapper on every call.
   */
  public static OkHttpWrapper proxyProvideOkHttpWrapper(NetworkModule instance, OkHttpClient client) {
    return Preconditions.checkNotNull(instance.createOkHttpWrapper(client), "Cannot return null from a non-@Nullable @Provides method");
  }
}
