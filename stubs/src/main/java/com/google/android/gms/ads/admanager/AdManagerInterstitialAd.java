// Stand-in for Google Mobile Ads 20.x (com.google.android.gms.ads): plain ad service, no network.
package com.google.android.gms.ads.admanager;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public abstract class AdManagerInterstitialAd extends InterstitialAd {

    /** As InterstitialAd.load: an ad unit id fills a plain ad, none is an invalid request. */
    public static void load(final Context context, String adUnitId, AdManagerAdRequest request,
                            final AdManagerInterstitialAdLoadCallback callback) {
        InterstitialAd.load(context, adUnitId, request, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                callback.onAdLoaded(new AdManagerInterstitialAd() {
                    @Override
                    public void show(Activity activity) {
                        showPlainAd(context, activity);
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                callback.onAdFailedToLoad(error);
            }
        });
    }
}
