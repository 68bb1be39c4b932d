/*
 * Supplies the HTTP response cache: each get asks the injected provider for an Application, has
 * NetworkModule build a Cache in that application's cache directory, then null-checks the result.
 */
package di;

import android.app.Application;

import javax.inject.Provider;

import okhttp3.Cache;

import dagger.internal.Preconditions;

public final class CacheFactory implements Provider {
  public final NetworkModule module;

  /**
   * Read on every get, not in the constructor, so the Application is resolved lazily.
   */
  public final Provider<Application> applicationProvider;

  public CacheFactory(NetworkModule module, Provider<Application> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public Cache get() {
    return provideInstance(module, applicationProvider);
  }

  public static Cache provideInstance(NetworkModule module,
      Provider<Application> applicationProvider) {
    // Each call builds a new Cache object; nothing here reuses an earlier one.
    return proxyProvideOkHttpCache(module, applicationProvider.get());
  }

  public static CacheFactory create(NetworkModule module,
      Provider<Application> applicationProvider) {
    return new CacheFactory(module, applicationProvider);
  }

  public static Cache proxyProvideOkHttpCache(NetworkModule instance,
      Application application) {
    return Preconditions.checkNotNull(instance.createOkHttpCache(application), "Cannot return null from a non-@Nullable @Provides method");
  }
}
