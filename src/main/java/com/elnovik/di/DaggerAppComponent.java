/*
 * Implements AppComponent by wiring AppModule's factories into providers once, in initialize, and
 * then serving injections and lookups from them. A provider wrapped in DoubleCheck creates its
 * object on the first get and returns that same object afterwards. So the OkHttp client, Gson,
 * NetworkService, SoapboxStore and SoapboxManager each exist once per component. The Retrofit
 * provider is not wrapped, but in this component only the memoised NetworkService provider reads
 * it. getManagersProvider calls the module factory on every lookup instead of keeping a provider.
 * Instances are created only through Builder, which rejects a missing module.
 */
package com.elnovik.di;

import com.google.gson.Gson;
import com.elnovik.BaseActivity;
import com.elnovik.BaseActivity_MembersInjector;
import com.elnovik.FollowersFollowingActivity;
import com.elnovik.FollowersFollowingActivity_MembersInjector;
import com.elnovik.SoapboxQuestionActivity;
import com.elnovik.SoapboxQuestionActivity_MembersInjector;
import com.elnovik.connection.NetworkService;
import com.elnovik.database.SoapboxStore;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.fragments.DismissAnswerComposeDialog;
import com.elnovik.fragments.DismissAnswerComposeDialog_MembersInjector;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * Written by hand in the shape Dagger generates for AppComponent (no annotation processor in this build).
 */
public final class DaggerAppComponent implements AppComponent {
  private final AppModule appModule;

  private Provider<OkHttpClient> okHttpClientProvider;

  private Provider<Gson> provideGsonProvider;

  private Provider<Retrofit> retrofitProvider;

  private Provider<NetworkService> soapboxNetworkServiceProvider;

  private Provider<SoapboxStore> soapboxStoreProvider;

  private Provider<SoapboxManager> soapboxManagerProvider;

  /**
   * Private, so the only way in is Builder.build, which has already checked the module.
   */
  private DaggerAppComponent(AppModule appModuleParam) {
    this.appModule = appModuleParam;
    initialize(appModuleParam);
  }

  public static Builder builder() {
    return new Builder();
  }

  private ManagersProvider getManagersProvider() {
    return AppModule_ManagersProviderFactory.managersProvider(appModule);
  }

  /**
   * Each provider is built after the providers it is given: the client and Gson before Retrofit,
   * Retrofit before NetworkService, and NetworkService and the store before SoapboxManager.
   */
  private void initialize(final AppModule appModuleParam) {
    this.okHttpClientProvider = DoubleCheck.provider(AppModule_OkHttpClientFactory.create(appModuleParam));
    // Gson's provider is a lambda instead of a module factory, and it rejects a null from
    // provideGson with the usual nullability message.
    Provider<Gson> provideGsonFactory = () -> Preconditions.checkNotNull(appModuleParam.provideGson(), "Cannot return null from a non-@Nullable @Provides method");
    this.provideGsonProvider = DoubleCheck.provider(provideGsonFactory);
    // Not wrapped in DoubleCheck, so each get would build a new Retrofit. It is consumed only by
    // the memoised NetworkService provider below.
    this.retrofitProvider = AppModule_RetrofitFactory.create(appModuleParam, okHttpClientProvider, provideGsonProvider);
    this.soapboxNetworkServiceProvider = DoubleCheck.provider(AppModule_SoapboxNetworkServiceFactory.create(appModuleParam, retrofitProvider));
    this.soapboxStoreProvider = DoubleCheck.provider(AppModule_SoapboxStoreFactory.create(appModuleParam));
    this.soapboxManagerProvider = DoubleCheck.provider(AppModule_SoapboxManagerFactory.create(appModuleParam, soapboxNetworkServiceProvider, soapboxStoreProvider));
  }

  @Override
  public void inject(BaseActivity activity) {
    injectBaseActivity(activity);
  }

  @Override
  public void inject(FollowersFollowingActivity activity) {
    injectFollowersFollowingActivity(activity);
  }

  @Override
  public void inject(SoapboxQuestionActivity activity) {
    injectSoapboxQuestionActivity(activity);
  }

  @Override
  public void inject(DismissAnswerComposeDialog dialog) {
    injectDismissAnswerComposeDialog(dialog);
  }

  @Override
  public ManagersProvider provideManagersProvider() {
    return getManagersProvider();
  }

  @Override
  public NetworkService provideNetworkService() {
    return soapboxNetworkServiceProvider.get();
  }

  @Override
  public SoapboxManager provideSoapboxManager() {
    return soapboxManagerProvider.get();
  }

  private BaseActivity injectBaseActivity(BaseActivity instance) {
    BaseActivity_MembersInjector.injectManagersProvider(instance, getManagersProvider());
    return instance;
  }

  private FollowersFollowingActivity injectFollowersFollowingActivity(FollowersFollowingActivity instance) {
    // The BaseActivity member is filled first, then the activity's own NetworkService field.
    BaseActivity_MembersInjector.injectManagersProvider(instance, getManagersProvider());
    FollowersFollowingActivity_MembersInjector.injectNetworkService(instance, soapboxNetworkServiceProvider.get());
    return instance;
  }

  private SoapboxQuestionActivity injectSoapboxQuestionActivity(SoapboxQuestionActivity instance) {
    BaseActivity_MembersInjector.injectManagersProvider(instance, getManagersProvider());
    SoapboxQuestionActivity_MembersInjector.injectNetworkService(instance, soapboxNetworkServiceProvider.get());
    return instance;
  }

  private DismissAnswerComposeDialog injectDismissAnswerComposeDialog(DismissAnswerComposeDialog instance) {
    // The dialog receives only the shared SoapboxManager, with no ManagersProvider.
    DismissAnswerComposeDialog_MembersInjector.injectSoapboxManager(instance, soapboxManagerProvider.get());
    return instance;
  }

  public static final class Builder {
    private AppModule appModule;

    private Builder() {
    }

    public Builder appModule(AppModule appModule) {
      // Fails at once on a null module instead of later, in build.
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }

    public AppComponent build() {
      // Throws IllegalStateException if appModule was never set.
      Preconditions.checkBuilderRequirement(appModule, AppModule.class);
      return new DaggerAppComponent(appModule);
    }
  }
}
