/*
 * Adapts AppModule.managersProvider to Dagger's Factory interface. Both get and the static
 * managersProvider call the module method on each use and keep nothing. Preconditions.checkNotNull
 * throws a NullPointerException with the given message if the method returns null.
 */
package com.elnovik.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ManagersProviderFactory implements Factory<ManagersProvider> {
  private final AppModule module;

  public AppModule_ManagersProviderFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public ManagersProvider get() {
    return managersProvider(module);
  }

  public static AppModule_ManagersProviderFactory create(AppModule module) {
    return new AppModule_ManagersProviderFactory(module);
  }

  public static ManagersProvider managersProvider(AppModule instance) {
    return Preconditions.checkNotNull(instance.managersProvider(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
