/*
 * Loads one native ad directly from Google Ad Manager for the ad unit that ConfigFetcher gives for
 * the ad type. setAdType must come before loadAd, because adType stays 0 until it is set. On
 * success the ad is wrapped in the same carrier view that NativeDFPAdapter builds, exposed through
 * getAdView, and the listener is told. destroy releases the ad and marks the loader, so an ad that
 * arrives later is thrown away.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.elnovik.nfa.ConfigFetcher;

/**
 * Loads a native ad straight from Google Ad Manager, for the DFP ad unit of the ad type (no ad config waterfall).
 */
public class NativeDFPLoader implements NativeAdLoader {

    private final Context context;
    private int adType;
    private View adView;
    private com.google.android.gms.ads.nativead.NativeAd nativeAd;
    private boolean destroyed;

    public NativeDFPLoader(Context context) {
        this.context = context;
    }

    @Override
    public void setAdType(int adType) {
        this.adType = adType;
    }

    @Override
    public void loadAd(final AdListener listener) {
        // Uses whatever adType holds at call time; 0 if setAdType was never called.
        String adUnitId = ConfigFetcher.getAdUnit(adType);
        if (TextUtils.isEmpty(adUnitId)) {
            // An empty ad unit fails synchronously, inside loadAd, before any request is made.
            listener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Empty ad unit", "", null, null));
            return;
        }

        // The ad type travels in the extras so that createAdCarrier can use it when it chooses the
        // layout and binds the row.
        final Bundle extras = new Bundle();
        extras.putInt("bundle_ad_type", adType);
        NativeDFPAdapter.loadNativeAd(context, adUnitId, new com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(com.google.android.gms.ads.nativead.NativeAd ad) {
                // An ad that loads after destroy is released at once, and the listener is never
                // called.
                if (destroyed) {
                    ad.destroy();
                    return;
                }
                nativeAd = ad;
                // The carrier replaces any view given through setAdView.
                adView = NativeDFPAdapter.createAdCarrier(context, extras, ad);
                listener.onAdLoaded();
            }
        }, new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                listener.onAdFailedToLoad(error);
            }
        });
    }

    @Override
    public void recordManualImpression() {
        // Ad Manager counts the impression of its native ad itself
    }

    @Override
    public boolean hasReachedNetworkCapLimit() {
        // served without the ad config, so no network cap applies
        return false;
    }

    @Override
    public void destroy() {
        // The flag is set before the ad is released, so a load still in flight discards its result
        // instead of storing it.
        destroyed = true;
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        nativeAd = null;
    }

    @Override
    public View getAdView() {
        return adView;
    }

    @Override
    public void setAdView(View view) {
        adView = view;
    }
}
