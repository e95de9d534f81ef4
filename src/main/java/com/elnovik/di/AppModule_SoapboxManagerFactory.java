/*
 * Turns AppModule.soapboxManager into a Factory fed by Providers for the network service and the
 * store. Each get pulls both dependencies anew and asks the module for a manager. The factory
 * itself caches nothing, so reuse comes only from how it is scoped where it is used.
 */
package com.elnovik.di;

import com.elnovik.connection.NetworkService;
import com.elnovik.database.SoapboxStore;
import com.elnovik.features.soapbox.SoapboxManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_SoapboxManagerFactory implements Factory<SoapboxManager> {
  private final AppModule module;

  private final Provider<NetworkService> networkServiceProvider;

  private final Provider<SoapboxStore> storeProvider;

  public AppModule_SoapboxManagerFactory(AppModule module,
      Provider<NetworkService> networkServiceProvider, Provider<SoapboxStore> storeProvider) {
    this.module = module;
    this.networkServiceProvider = networkServiceProvider;
    this.storeProvider = storeProvider;
  }

  /**
   * Both providers are queried before the module method runs, so a failure while building a
   * dependency surfaces here before any manager is built.
   */
  @Override
  public SoapboxManager get() {
    return soapboxManager(module, networkServiceProvider.get(), storeProvider.get());
  }

  public static AppModule_SoapboxManagerFactory create(AppModule module,
      Provider<NetworkService> networkServiceProvider, Provider<SoapboxStore> storeProvider) {
    return new AppModule_SoapboxManagerFactory(module, networkServiceProvider, storeProvider);
  }

  /**
   * Static entry for callers that already hold the dependencies; a null manager is rejected with a
   * NullPointerException.
   */
  public static SoapboxManager soapboxManager(AppModule instance, NetworkService networkService,
      SoapboxStore store) {
    return Preconditions.checkNotNull(instance.soapboxManager(networkService, store), "Cannot return null from a non-@Nullable @Provides method");
  }
}
