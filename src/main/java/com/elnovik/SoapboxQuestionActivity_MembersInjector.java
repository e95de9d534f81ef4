/*
 * Sets the two injected members of SoapboxQuestionActivity through Dagger's MembersInjector
 * interface. injectMembers takes one value from each provider and sets managersProvider through
 * BaseActivity's injector first, then the activity's own networkService field, which is why that
 * field cannot be private.
 */
package com.elnovik;

import com.elnovik.connection.NetworkService;
import com.elnovik.di.ManagersProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SoapboxQuestionActivity_MembersInjector implements MembersInjector<SoapboxQuestionActivity> {
  private final Provider<ManagersProvider> managersProvider;

  private final Provider<NetworkService> networkServiceProvider;

  public SoapboxQuestionActivity_MembersInjector(Provider<ManagersProvider> managersProvider,
      Provider<NetworkService> networkServiceProvider) {
    this.managersProvider = managersProvider;
    this.networkServiceProvider = networkServiceProvider;
  }

  public static MembersInjector<SoapboxQuestionActivity> create(
      Provider<ManagersProvider> managersProvider,
      Provider<NetworkService> networkServiceProvider) {
    return new SoapboxQuestionActivity_MembersInjector(managersProvider, networkServiceProvider);
  }

  @Override
  public void injectMembers(SoapboxQuestionActivity instance) {
    // Every call takes new values from the providers; whether those are new instances depends on
    // how the providers are bound.
    BaseActivity_MembersInjector.injectManagersProvider(instance, managersProvider.get());
    injectNetworkService(instance, networkServiceProvider.get());
  }

  public static void injectNetworkService(SoapboxQuestionActivity instance,
      NetworkService networkService) {
    instance.networkService = networkService;
  }
}
