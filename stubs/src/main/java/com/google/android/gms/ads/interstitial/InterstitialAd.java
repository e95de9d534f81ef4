// Stand-in for Google Mobile Ads 20.x (com.google.android.gms.ads): plain ad service, no network.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {
    protected FullScreenContentCallback fullScreenContentCallback;

    public abstract void show(Activity activity);

    /** Told when the shown ad is closed; the plain ad's screen is the host's, so nothing here closes it. */
    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    /**
     * Answers on the main thread, as the real service does: an ad unit id fills a plain ad, none is an invalid request.
     */
    public static void load(final Context context, final String adUnitId, AdRequest request, final InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Only an empty or null ad unit id fails here; the real service also fails on no
                // fill or a network error.
                if (TextUtils.isEmpty(adUnitId)) {
                    callback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid ad unit id",
                            "com.google.android.gms.ads", null, null));
                } else {
                    callback.onAdLoaded(new PlainInterstitialAd(context));
                }
            }
        });
    }

    /**
     * Shows a plain ad as the service shows an ad: its AdActivity, started from the activity given, else (a null activity)
     * from the context the ad was loaded with.
     */
    protected static void showPlainAd(Context loadContext, Activity activity) {
        Context from = activity != null ? activity : loadContext;
        Intent intent = new Intent().setClassName(from, "com.google.android.gms.ads.AdActivity");
        if (!(from instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        from.startActivity(intent);
    }

    private static class PlainInterstitialAd extends InterstitialAd {
        private final Context context;

        PlainInterstitialAd(Context context) {
            this.context = context;
        }

        @Override
        public void show(Activity activity) {
            showPlainAd(context, activity);
        }
    }
}
