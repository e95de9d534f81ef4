/*
 * Wraps a Google Mobile Ads interstitial for one configured network, with the placement ID taken
 * from the network's custom fields. requestAd starts an asynchronous load; on success the ad is
 * stored and the loader is told it is ready, and on failure the loader is told and the stored ad
 * is cleared. The loader is then expected to call showAd, which keeps the dismiss listener, shows
 * the stored ad over the SplashActivity and records an impression with the network's cap limiter.
 * Dismissal of the shown ad is forwarded to that same listener.
 */
package com.elnovik.nfa.interstitial.adapters;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.elnovik.SplashActivity;
import com.elnovik.nfa.Network;
import com.elnovik.nfa.interstitial.InterstitialLoader;

public class InterstitialAdmobAdapter extends InterstitialItem<InterstitialAd> {

    private SplashActivity mActivity;

    /**
     * The context is cast to SplashActivity because showing an interstitial needs an activity, so
     * any other context makes this constructor throw ClassCastException.
     */
    public InterstitialAdmobAdapter(Context context, InterstitialLoader loader, Network network) {
        super(context, loader, network);
        mActivity = (SplashActivity) context;
    }

    /**
     * Lifecycle hooks are empty here; loading and showing are driven only by requestAd and showAd.
     */
    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void requestAd() {
        AdRequest request = new AdRequest.Builder().build();
        System.out.println("getPlacementID ===" + this.mNetwork.getCustomFields().getPlacementID());
        // The load is asynchronous, so requestAd returns at once and the outcome reaches the
        // loader only through the callbacks below.
        InterstitialAd.load(this.context, this.mNetwork.getCustomFields().getPlacementID(), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad1) {
                // The dismiss callback reads dismissListener when the ad is closed, not when it
                // loads, so it notifies whichever listener the latest showAd call stored.
                ad1.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        if (dismissListener != null) {
                            dismissListener.onDismissed();
                        }
                    }
                });
                // The ad is kept only while a loader is attached.
                if (mLoader != null) {
                    ad = ad1;
                }
                System.out.println("ad1 == "  +  ad1);
                System.out.println("mLoader ==" + mLoader);
                mLoader.onAdRequestLoaded(InterstitialAdmobAdapter.this);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // The stored ad is cleared after reporting, so a later showAd returns false
                // instead of showing an older ad.
                if (mLoader != null) {
                    mLoader.onAdRequestFailed(InterstitialAdmobAdapter.this);
                }

                ad = null;
            }

        });

        new AdListener() {

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                System.out.println("dismissListener ==" + dismissListener);
                if (dismissListener != null) {
                    dismissListener.onDismissed();
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError errorCode) {
                super.onAdFailedToLoad(errorCode);
                System.out.println("errorCode ==" + errorCode);
                if (mLoader != null) {
                    mLoader.onAdRequestFailed(InterstitialAdmobAdapter.this);
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (mLoader != null) {
                    InterstitialAdmobAdapter.this.mLoader.onAdRequestLoaded(InterstitialAdmobAdapter.this);
                }
            }
        };
    }

    /**
     * Returns true only when a loaded ad is held; the listener is stored even when false is
     * returned.
     */
    @Override
    public boolean showAd(final OnInterstitialDismissedListener dismissListener) {
        this.dismissListener = dismissListener;
        if (this.ad != null) {
            this.ad.show(this.mActivity);
            // The impression is counted as soon as show is called, toward the network's cap.
            mNetworkCapLimiter.recordImpression();
            return true;
        }
        return false;
    }



    /**
     * After destroy the stored ad is gone, so showAd returns false; the loader is detached only
     * when an ad was held at that moment.
     */
    @Override
    public void destroy() {
        super.destroy();
        if (this.ad != null) {
            this.mLoader = null;
        }
        this.ad = null;
    }

}
