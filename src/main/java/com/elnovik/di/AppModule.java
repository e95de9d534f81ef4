/*
 * Dagger module that builds the app's networking stack and Soapbox feature objects from the
 * application instance. The HTTP client and Gson feed the Retrofit builder, Retrofit creates the
 * NetworkService implementation, and that service plus the store from SoapboxDBAdapter.getInstance
 * are passed to SoapboxManager. Providers marked @Singleton are built once per component; retrofit
 * and managersProvider are unscoped, so each injection gets a new instance.
 */
package com.elnovik.di;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.elnovik.connection.CurlLoggingInterceptor;
import com.elnovik.connection.NetworkService;
import com.elnovik.connection.ElnovikInterceptor;
import com.elnovik.connection.ServerKeyRecoveryInterceptor;
import com.elnovik.database.SoapboxDBAdapter;
import com.elnovik.database.SoapboxStore;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.features.soapbox.api.SoapboxEntryGsonAdapter;
import com.elnovik.locale.LocaleManager;

import dagger.Provides;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

@dagger.Module
public class AppModule {

    private final ElnoVikApplication app;

    public AppModule(ElnoVikApplication app) {
        this.app = app;
    }

    @Singleton
    @Provides
    Context provideApplicationContext() {
        return app;
    }


    /**
     * Application interceptors run in the order added: ElnovikInterceptor, then
     * ServerKeyRecoveryInterceptor, then the logging interceptor, which logs nothing at
     * Level.NONE. CurlLoggingInterceptor is a network interceptor, so it sees only requests that
     * reach the network and not cache hits. Responses are cached on disk under cacheDir/HttpCache,
     * up to 8 * 1024 * 1024 = 8,388,608 bytes.
     */
    @Singleton
    @Provides
    OkHttpClient okHttpClient() {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        File cacheDir = new File(app.getCacheDir().getAbsolutePath(), "HttpCache");
        Cache cache = new Cache(cacheDir, 8 * 1024 * 1024);
        return new OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .cache(cache)
                .addInterceptor(new ElnovikInterceptor())
                .addInterceptor(new ServerKeyRecoveryInterceptor())
                .addNetworkInterceptor(new CurlLoggingInterceptor())
                .addInterceptor(interceptor)
                .build();
    }

    /**
     * Unscoped, so the base URL is read from the current locale's content host each time a
     * Retrofit is built. The singleton NetworkService still keeps the Retrofit it was created
     * from.
     */
    @Provides
    Retrofit retrofit(OkHttpClient client, Gson gson) {
        return new Retrofit.Builder()
                .client(client)
                .baseUrl(LocaleManager.getInstance().getCurrentLocale().getContentHost())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    /**
     * Registers SoapboxEntryGsonAdapter, so every SoapboxEntry read or written through this Gson
     * goes through that adapter.
     */
    @Singleton
    @Provides
    Gson provideGson() {
        return new GsonBuilder().registerTypeAdapter(SoapboxEntry.class, new SoapboxEntryGsonAdapter()).create();
    }

    @Singleton
    @Provides
    NetworkService soapboxNetworkService(Retrofit retrofit) {
        return retrofit.create(NetworkService.class);
    }

    @Singleton
    @Provides
    SoapboxManager soapboxManager(NetworkService networkService, SoapboxStore store) {
        return new SoapboxManager(app, networkService, store);
    }

    /**
     * Unscoped, so every injection constructs a new ManagersProvider around the application.
     */
    @Provides
    ManagersProvider managersProvider() {
        return new ManagersProvider(app);
    }

    @Singleton
    @Provides
    SoapboxStore soapboxStore() {
        return SoapboxDBAdapter.getInstance(app);
    }
}
