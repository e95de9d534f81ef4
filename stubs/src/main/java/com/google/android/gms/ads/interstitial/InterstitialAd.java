// Stand-in for Google Mobile Ads 20.x (com.google.android.gms.ads): plain ad service, no network.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {

    public abstract void show(Activity activity);

    /**
     * Answers on the main thread, as the real service does: an ad unit id fills a plain ad, none is an invalid request.
     */
    public static void load(Context context, final String adUnitId, AdRequest request, final InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(adUnitId)) {
                    callback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid ad unit id",
                            "com.google.android.gms.ads", null, null));
                } else {
                    callback.onAdLoaded(new PlainInterstitialAd());
                }
            }
        });
    }

    private static class PlainInterstitialAd extends InterstitialAd {

        @Override
        public void show(Activity activity) {
            // a plain ad has no creative: nothing is put on screen
        }
    }
}
