/*
 * Supplies the application Context from ApplicationModule through the same get, provideInstance
 * and null-check chain as the other factories; the Context returned is the module's Application
 * object.
 */
package di;

import android.content.Context;

import javax.inject.Provider;

import dagger.internal.Preconditions;

public final class ContextFactory implements Provider {
  public final ApplicationModule module;

  public ContextFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return provideInstance(module);
  }

  public static Context provideInstance(ApplicationModule module) {
    return proxyProvideContext(module);
  }

  public static ContextFactory create(ApplicationModule module) {
    return new ContextFactory(module);
  }

  /**
   * Fails when the module holds a null Application, since getContext returns that field.
   */
  public static Context proxyProvideContext(ApplicationModule instance) {
    return Preconditions.checkNotNull(instance.getContext(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
