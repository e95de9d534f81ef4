/*
 * Dagger members injector for DismissAnswerComposeDialog: each injectMembers call takes one value
 * from the provider and writes it straight into the package-private soapboxManager field, which
 * works because both classes share a package.
 */
package com.elnovik.fragments;

import com.elnovik.features.soapbox.SoapboxManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DismissAnswerComposeDialog_MembersInjector
    implements MembersInjector<DismissAnswerComposeDialog> {
  private final Provider<SoapboxManager> soapboxManagerProvider;

  public DismissAnswerComposeDialog_MembersInjector(
      Provider<SoapboxManager> soapboxManagerProvider) {
    this.soapboxManagerProvider = soapboxManagerProvider;
  }

  public static MembersInjector<DismissAnswerComposeDialog> create(
      Provider<SoapboxManager> soapboxManagerProvider) {
    return new DismissAnswerComposeDialog_MembersInjector(soapboxManagerProvider);
  }

  @Override
  public void injectMembers(DismissAnswerComposeDialog instance) {
    // Whether repeated calls share one instance depends on how the provider is bound.
    injectSoapboxManager(instance, soapboxManagerProvider.get());
  }

  public static void injectSoapboxManager(
      DismissAnswerComposeDialog instance, SoapboxManager soapboxManager) {
    instance.soapboxManager = soapboxManager;
  }
}
