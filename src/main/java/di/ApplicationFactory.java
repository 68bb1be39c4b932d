/*
 * Hands out the Application held by ApplicationModule, routing get through provideInstance to a
 * null-checked read, so it fails if the module holds a null Application.
 */
package di;

import android.app.Application;

import javax.inject.Provider;

import dagger.internal.Preconditions;

public final class ApplicationFactory implements Provider {
  public final ApplicationModule module;

  public ApplicationFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public Application get() {
    return provideInstance(module);
  }

  public static Application provideInstance(ApplicationModule module) {
    return proxyProvideApplication(module);
  }

  public static ApplicationFactory create(ApplicationModule module) {
    return new ApplicationFactory(module);
  }

  /**
   * Returns whatever the module's field holds at call time, so calls share that one object.
   */
  public static Application proxyProvideApplication(ApplicationModule instance) {
    return Preconditions.checkNotNull(instance.getApplication(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
