/*
 * Wraps a MoPub interstitial behind the InterstitialItem contract. requestAd builds a new ad for
 * the placement ID with an anonymous listener that reports load results to the loader and forwards
 * dismissal to the stored listener, then starts loading. showAd shows only a ready ad and counts
 * an impression, and destroy releases the SDK ad and detaches its listener.
 */
package com.elnovik.nfa.interstitial.adapters;

import android.app.Activity;
import android.content.Context;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.elnovik.nfa.Network;
import com.elnovik.nfa.interstitial.InterstitialLoader;

public class InterstitialMoPubAdapter extends InterstitialItem<MoPubInterstitial> {


    public InterstitialMoPubAdapter(Context context, InterstitialLoader loader, Network network) {
        super(context, loader, network);
    }


    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void requestAd() {
        // The context is cast to Activity, so this adapter must be created with an Activity
        // context or the cast throws ClassCastException.
        ad = new MoPubInterstitial((Activity) context, mNetwork.getCustomFields().getPlacementID());
        ad.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
            @Override
            public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                // The listener reads mLoader when it fires, not when it is created, so it reports
                // to whichever loader is current at that time.
                mLoader.onAdRequestLoaded(InterstitialMoPubAdapter.this);
            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                mLoader.onAdRequestFailed(InterstitialMoPubAdapter.this);
            }

            @Override
            public void onInterstitialShown(MoPubInterstitial interstitial) {

            }

            @Override
            public void onInterstitialClicked(MoPubInterstitial interstitial) {

            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                if (dismissListener != null) {
                    dismissListener.onDismissed();
                }
            }
        });
        ad.load();
    }

    @Override
    public boolean showAd(OnInterstitialDismissedListener dismissListener) {
        this.dismissListener = dismissListener;
        // isReady stays false until loading completes, so an early call returns false without
        // counting an impression.
        if (ad != null && ad.isReady()) {
            ad.show();
            mNetworkCapLimiter.recordImpression();
            return true;
        }
        return false;
    }

    @Override
    public void destroy() {
        // mLoader is cleared only when an ad was created; ad is nulled either way.
        if (ad != null) {
            ad.destroy();
            ad.setInterstitialAdListener(null);
            mLoader = null;
        }
        ad = null;
    }


}
