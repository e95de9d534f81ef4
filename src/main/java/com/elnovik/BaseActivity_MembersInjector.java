/*
 * Fills BaseActivity's managersProvider field from a Provider. injectMembers takes a value from
 * the Provider on each call and passes it to the static injectManagersProvider, which assigns the
 * field directly. This works because the field is package-private and this class is in the same
 * package.
 */
package com.elnovik;

import com.elnovik.di.ManagersProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BaseActivity_MembersInjector implements MembersInjector<BaseActivity> {
  private final Provider<ManagersProvider> managersProvider;

  public BaseActivity_MembersInjector(Provider<ManagersProvider> managersProvider) {
    this.managersProvider = managersProvider;
  }

  public static MembersInjector<BaseActivity> create(Provider<ManagersProvider> managersProvider) {
    return new BaseActivity_MembersInjector(managersProvider);
  }

  @Override
  public void injectMembers(BaseActivity instance) {
    injectManagersProvider(instance, managersProvider.get());
  }

  public static void injectManagersProvider(BaseActivity instance, ManagersProvider managersProvider) {
    instance.managersProvider = managersProvider;
  }
}
