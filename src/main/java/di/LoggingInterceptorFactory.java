/*
 * Supplies the network logging listener from NetworkModule, null-checked; it needs no other
 * dependency, so get is a straight call into the module.
 */
package di;

import com.calletro.debugging.network.NetworkRequestListener;

import javax.inject.Provider;

import dagger.internal.Preconditions;

public final class LoggingInterceptorFactory implements Provider {
  public final NetworkModule module;

  public LoggingInterceptorFactory(NetworkModule module) {
    this.module = module;
  }

  @Override
  public NetworkRequestListener get() {
    return provideInstance(module);
  }

  public static NetworkRequestListener provideInstance(NetworkModule module) {
    return proxyProvideLogginInterceptor(module);
  }

  public static LoggingInterceptorFactory create(NetworkModule module) {
    return new LoggingInterceptorFactory(module);
  }

  /**
   * The module creates a new NetworkRequestListener with a fixed logger name on each call, so
   * separate calls never share a listener.
   */
  public static NetworkRequestListener proxyProvideLogginInterceptor(NetworkModule instance) {
    return Preconditions.checkNotNull(instance.createLoggingInterceptor(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
