/*
 * Splash screen that either opens MainActivity at once or first sets up an interstitial ad. When
 * interstitials after the splash are not disabled and the session count is above zero, it listens
 * for a local broadcast that switches to the DFP manager, creates an NFA interstitial manager
 * whose dismissal closes this screen, and opens MainActivity after SPLASH_DELAY. In every other
 * case MainActivity opens at once.
 */
package com.elnovik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.GrowManager;
import com.elnovik.nfa.interstitial.DFPInterstitialManager;
import com.elnovik.nfa.interstitial.NFAInterstitialManager;
import com.elnovik.nfa.interstitial.adapters.InterstitialItem;
import com.elnovik.utilities.AdsRemovalHelper;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;

public class SplashActivity extends AppCompatActivity {

    private static final long SPLASH_DELAY = 2000; // 2 sec
    private String TAG = SplashActivity.class.getSimpleName();

    /**
     * Only set on the interstitial path; stays null otherwise, which onPause checks for.
     */
    private NFAInterstitialManager interstitialManager;

    // the NFA config could not be had: the DFP interstitial of the ad unit takes over
    private final BroadcastReceiver interstitialLoaderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DFPInterstitialManager dfpInterstitialManager = new DFPInterstitialManager(SplashActivity.this);
            // The cached ads-allowed flag is passed to init, and registering for lifecycle
            // callbacks lets the manager follow the activities that come after.
            dfpInterstitialManager.init(AdsRemovalHelper.canShowAdsCached());
            getApplication().registerActivityLifecycleCallbacks(dfpInterstitialManager);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtils.LOG_MONETIZATION("Splash", "Splash onCreate()");

        // full screen
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

        Handler handler = new Handler(Looper.getMainLooper());
        // When this condition holds, the receiver registration at 446 is followed by the delayed
        // start; otherwise no receiver or interstitial manager is created.
        if (!ElnoVikApplication.disableInterstitialAfterSplash && GrowManager.getSessionCount() > 0) {
            LocalBroadcastManager.getInstance(this).registerReceiver(interstitialLoaderReceiver,
                    new IntentFilter(Constants.EVENT_INTERSTITIAL_LOADER_CHANGE));
            interstitialManager = new NFAInterstitialManager(SplashActivity.this, new InterstitialItem.OnInterstitialDismissedListener() {
                @Override
                public void onDismissed() {
                    LogUtils.LOGI(TAG, "onDismissed - destroying interstitialManager");
                    // Releases the manager before this screen closes.
                    interstitialManager.onDestroy();
                    finish();
                }
            });

            // With SPLASH_DELAY at 2000, MainActivity starts about 2 seconds after onCreate,
            // through the main looper.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startMainActivity();
                }
            }, SPLASH_DELAY);
        } else {
            startMainActivity();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (interstitialManager != null) {
            interstitialManager.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on both paths. LocalBroadcastManager does nothing for a receiver that was never
        // registered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(interstitialLoaderReceiver);
    }

    private void startMainActivity() {
        Intent mainActivityIntent = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(mainActivityIntent);
        // Removes the splash screen from the back stack, so Back from MainActivity does not return
        // to it.
        finish();
    }
}
