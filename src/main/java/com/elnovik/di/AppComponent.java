/*
 * Dagger component for the app-wide singleton scope, built from AppModule. The inject methods fill
 * the members of the listed activities and the dialog. The provide methods hand the
 * ManagersProvider, the Retrofit NetworkService and the SoapboxManager to code that is not
 * injected.
 */
package com.elnovik.di;

import com.elnovik.BaseActivity;
import com.elnovik.FollowersFollowingActivity;
import com.elnovik.SoapboxQuestionActivity;
import com.elnovik.connection.NetworkService;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.fragments.DismissAnswerComposeDialog;

import javax.inject.Singleton;

import dagger.Component;

@Singleton
@Component(modules = AppModule.class)
public interface AppComponent {
    void inject(BaseActivity activity);

    void inject(FollowersFollowingActivity activity);

    void inject(SoapboxQuestionActivity activity);

    void inject(DismissAnswerComposeDialog dialog);

    ManagersProvider provideManagersProvider();

    NetworkService provideNetworkService();

    SoapboxManager provideSoapboxManager();
}
