/*
 * Turns AppModule.retrofit into a Factory whose dependencies come from two Providers. The
 * providers are asked for a client and a Gson on every get, so their own scoping decides whether
 * instances are shared. The static retrofit method lets callers pass arguments they already hold.
 */
package com.elnovik.di;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class AppModule_RetrofitFactory implements Factory<Retrofit> {
  private final AppModule module;

  private final Provider<OkHttpClient> clientProvider;

  private final Provider<Gson> gsonProvider;

  public AppModule_RetrofitFactory(AppModule module, Provider<OkHttpClient> clientProvider,
      Provider<Gson> gsonProvider) {
    this.module = module;
    this.clientProvider = clientProvider;
    this.gsonProvider = gsonProvider;
  }

  /**
   * Resolves both dependencies first, then builds; a null from the module method fails in
   * checkNotNull with a NullPointerException.
   */
  @Override
  public Retrofit get() {
    return retrofit(module, clientProvider.get(), gsonProvider.get());
  }

  public static AppModule_RetrofitFactory create(AppModule module,
      Provider<OkHttpClient> clientProvider, Provider<Gson> gsonProvider) {
    return new AppModule_RetrofitFactory(module, clientProvider, gsonProvider);
  }

  public static Retrofit retrofit(AppModule instance, OkHttpClient client, Gson gson) {
    return Preconditions.checkNotNull(instance.retrofit(client, gson), "Cannot return null from a non-@Nullable @Provides method");
  }
}
