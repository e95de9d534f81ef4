/*
 * Adapts AppModule.soapboxStore to a Factory. Each get asks the module again, and the module
 * returns SoapboxDBAdapter.getInstance(app). A null result fails in checkNotNull with a
 * NullPointerException.
 */
package com.elnovik.di;

import com.elnovik.database.SoapboxStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_SoapboxStoreFactory implements Factory<SoapboxStore> {
  private final AppModule module;

  public AppModule_SoapboxStoreFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public SoapboxStore get() {
    return soapboxStore(module);
  }

  public static AppModule_SoapboxStoreFactory create(AppModule module) {
    return new AppModule_SoapboxStoreFactory(module);
  }

  public static SoapboxStore soapboxStore(AppModule instance) {
    return Preconditions.checkNotNull(instance.soapboxStore(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
