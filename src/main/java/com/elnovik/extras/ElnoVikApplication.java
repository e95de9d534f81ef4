/*
 * Process-wide entry point. onCreate stores the static instance, initialises shared preferences
 * and night mode, and reads config.json from the assets. It then starts the SDKs with keys from
 * that file, builds the Dagger component and registers lifecycle callbacks. The static getters
 * read the parsed config through the stored instance, so they must not be called before onCreate
 * has run. A nested tracker remembers the most recently created or resumed activity, which
 * getActivityContext prefers over the application itself.
 */
package com.elnovik.extras;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;

import com.facebook.FacebookSdk;
import com.flurry.android.FlurryAgent;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.elnovik.FCMMessagingService;
import com.elnovik.di.AppComponent;
import com.elnovik.di.AppModule;
import com.elnovik.di.DaggerAppComponent;
import com.elnovik.grow.SessionManager;
import com.elnovik.locale.SourceLocale;
import com.elnovik.model.ElnovikConfig;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;

import java.util.List;

public class ElnoVikApplication extends Application {
    private static final String TAG = "ElnoVikApplication";
    private static final String CONFIG_PATH = "config.json";

    // Build flavour settings
    private static final String APP_NAME = "elnovik";
    private static final String DFP_NATIVE_UNIT_ID = "/elnovik/android_native";
    private static final String DFP_COMMENTS_UNIT_ID = "/elnovik/android_comments";
    /**
     * Public and non-final, so other code may switch these flags at run time; both start false.
     */
    public static boolean disableInterstitialAfterSplash = false;
    public static boolean supportTopics = false;

    /**
     * Set first in onCreate. The static helpers dereference it and throw NullPointerException if
     * called before then.
     */
    private static ElnoVikApplication instance;

    /**
     * Filled by loadConfig and public, so callers read its fields directly.
     */
    public ElnovikConfig config;
    private List<SourceLocale> sourceLocales;
    private AppComponent appComponent;
    /**
     * A strong reference, cleared only when the recorded activity itself is destroyed.
     */
    private Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else, so code called from the following steps can already use
        // getinstance.
        instance = this;
        SharedPreference.init(this);
        AppCompatDelegate.setDefaultNightMode(UIUtils.getNightMode());
        // loadConfig must run before initSdks, which reads config.flurryKey.
        initSdks(loadConfig());

        // Built after the config is loaded. ManagersProvider and SoapboxManager are reached only
        // through this component.
        appComponent = DaggerAppComponent.builder().appModule(new AppModule(this)).build();

        // One SessionManager receives both component callbacks and activity lifecycle callbacks.
        SessionManager sessionManager = new SessionManager();
        registerComponentCallbacks(sessionManager);
        registerActivityLifecycleCallbacks(sessionManager);
        registerActivityLifecycleCallbacks(new CurrentActivityTracker());

        FCMMessagingService.createNotificationChannel(this);
    }

    /**
     * Reads the app config and its source locales from the config file shipped in the assets
     */
    private JsonObject loadConfig() {
        Gson gson = new Gson();
        // Malformed JSON throws here, and nothing in onCreate catches it, so the app does not
        // start.
        JsonObject root = new JsonParser().parse(CommonUtilities.loadFromAsset(this, CONFIG_PATH)).getAsJsonObject();
        config = gson.fromJson(root.get("config"), ElnovikConfig.class);
        // The anonymous TypeToken subclass keeps the generic List<SourceLocale> type, so Gson
        // builds SourceLocale elements instead of maps.
        sourceLocales = gson.fromJson(root.get("sourceLocales"), new TypeToken<List<SourceLocale>>() {
        }.getType());
        // Gson yields null when the file has no sourceLocales key, and size() then throws
        // NullPointerException.
        LogUtils.LOGI(TAG, "Loaded config with " + sourceLocales.size() + " locales");
        return root;
    }

    /**
     * Firebase (Crashlytics, Messaging), the Facebook SDK, Twitter Kit and Flurry, with the keys of the config file
     */
    private void initSdks(JsonObject root) {
        JsonObject firebase = root.getAsJsonObject("firebase");
        // Initialises Firebase only when no app exists yet. If a default app is already present,
        // the Firebase values from the config are not used.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this, new FirebaseOptions.Builder()
                    .setApplicationId(firebase.get("applicationId").getAsString())
                    .setApiKey(firebase.get("apiKey").getAsString())
                    .setProjectId(firebase.get("projectId").getAsString())
                    .setGcmSenderId(firebase.get("gcmSenderId").getAsString())
                    .build());
        }
        // The id is set before sdkInitialize so the SDK starts with it.
        FacebookSdk.setApplicationId(root.getAsJsonObject("facebook").get("appId").getAsString());
        FacebookSdk.sdkInitialize(this);
        JsonObject twitter = root.getAsJsonObject("twitter");
        Twitter.initialize(new TwitterConfig.Builder(this)
                .twitterAuthConfig(new TwitterAuthConfig(twitter.get("consumerKey").getAsString(),
                        twitter.get("consumerSecret").getAsString()))
                .build());
        // Reads the parsed config object rather than the raw root, so loadConfig must already have
        // run.
        new FlurryAgent.Builder().build(this, config.flurryKey);
    }

    public static ElnoVikApplication getinstance() {
        return instance;
    }

    public static ElnoVikApplication getApp(Context context) {
        return (ElnoVikApplication) context.getApplicationContext();
    }

    public AppComponent getAppComponent() {
        return appComponent;
    }

    public ElnovikConfig.AppConfig getAppConfig() {
        return config.getAppConfig();
    }

    public List<SourceLocale> getSourceLocales() {
        return sourceLocales;
    }

    public String getPreviewLocale() {
        return config.previewLocale;
    }

    /**
     * @return the activity in the foreground, or the application when there is none
     */
    public Context getActivityContext() {
        return currentActivity != null ? currentActivity : this;
    }

    public static String getAppName() {
        return APP_NAME;
    }

    public static boolean isHebrewApp() {
        // The literal is on the left, so a null preview locale gives false instead of throwing.
        return "he".equals(instance.getPreviewLocale());
    }

    public static boolean isCropToTop() {
        return false;
    }

    public static boolean isUserProfileDisabled() {
        return false;
    }

    public static boolean removeDiscussedPerspective() {
        return false;
    }

    public static String getDFPNativeUnitID() {
        return DFP_NATIVE_UNIT_ID;
    }

    public static String getDfpCommentsUnitID() {
        return DFP_COMMENTS_UNIT_ID;
    }

    public static String getDFPInterstitialUnitID() {
        // Read from the AppConfig section of the config through the static instance.
        return instance.getAppConfig().getDfpInterstitialUnitID();
    }

    public static String getAndroidNativeAdFlurryKey() {
        return instance.config.flurryKey;
    }

    /**
     * Records the activity on create and on resume. On destroy it clears the field only if that
     * activity is still the recorded one, so destroying a background activity does not wipe a
     * newer foreground one.
     */
    private class CurrentActivityTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            currentActivity = activity;
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (currentActivity == activity) {
                currentActivity = null;
            }
        }
    }
}
