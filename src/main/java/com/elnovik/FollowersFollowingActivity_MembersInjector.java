/*
 * Fills a FollowersFollowingActivity's injected fields from two providers: the managers provider
 * declared on BaseActivity, and the NetworkService. Each injectMembers call takes a value from
 * each provider with get(), sets the base-class field first, then the activity's networkService.
 */
package com.elnovik;

import com.elnovik.connection.NetworkService;
import com.elnovik.di.ManagersProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FollowersFollowingActivity_MembersInjector implements MembersInjector<FollowersFollowingActivity> {
  private final Provider<ManagersProvider> managersProvider;

  private final Provider<NetworkService> networkServiceProvider;

  public FollowersFollowingActivity_MembersInjector(Provider<ManagersProvider> managersProvider,
      Provider<NetworkService> networkServiceProvider) {
    this.managersProvider = managersProvider;
    this.networkServiceProvider = networkServiceProvider;
  }

  public static MembersInjector<FollowersFollowingActivity> create(
      Provider<ManagersProvider> managersProvider,
      Provider<NetworkService> networkServiceProvider) {
    return new FollowersFollowingActivity_MembersInjector(managersProvider, networkServiceProvider
    );
  }

  @Override
  public void injectMembers(FollowersFollowingActivity instance) {
    BaseActivity_MembersInjector.injectManagersProvider(instance, managersProvider.get());
    injectNetworkService(instance, networkServiceProvider.get());
  }

  /**
   * Assigns the field directly, so networkService must stay non-private and visible within this
   * package.
   */
  public static void injectNetworkService(FollowersFollowingActivity instance,
      NetworkService networkService) {
    instance.networkService = networkService;
  }
}
