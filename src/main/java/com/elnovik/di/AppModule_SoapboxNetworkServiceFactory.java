/*
 * Turns AppModule.soapboxNetworkService into a Factory that takes its Retrofit from a Provider.
 * Each get asks that Provider for a Retrofit and has the module create a NetworkService from it.
 */
package com.elnovik.di;

import com.elnovik.connection.NetworkService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class AppModule_SoapboxNetworkServiceFactory implements Factory<NetworkService> {
  private final AppModule module;

  private final Provider<Retrofit> retrofitProvider;

  public AppModule_SoapboxNetworkServiceFactory(AppModule module,
      Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  /**
   * Because the retrofit provider is unscoped, each call here may use a Retrofit built with the
   * base URL of the locale current at that moment.
   */
  @Override
  public NetworkService get() {
    return soapboxNetworkService(module, retrofitProvider.get());
  }

  public static AppModule_SoapboxNetworkServiceFactory create(AppModule module,
      Provider<Retrofit> retrofitProvider) {
    return new AppModule_SoapboxNetworkServiceFactory(module, retrofitProvider);
  }

  public static NetworkService soapboxNetworkService(AppModule instance, Retrofit retrofit) {
    return Preconditions.checkNotNull(instance.soapboxNetworkService(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
