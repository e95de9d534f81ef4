/*
 * Wraps a Facebook Audience Network interstitial and acts as its own listener. Each requestAd
 * creates a fresh ad for the placement ID and starts loading; onAdLoaded and onError forward the
 * outcome to the loader while one is attached. showAd shows only an ad the SDK reports as loaded
 * and counts an impression on success, and onInterstitialDismissed notifies the listener that call
 * stored.
 */
package com.elnovik.nfa.interstitial.adapters;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.elnovik.nfa.Network;
import com.elnovik.nfa.interstitial.InterstitialLoader;
import com.elnovik.utilities.LogUtils;

public class InterstitialFacebookAdapter
        extends InterstitialItem<InterstitialAd>
        implements InterstitialAdListener {
    /**
     * Becomes true on the first display and is never reset.
     */
    private boolean impressionLogged;

    public InterstitialFacebookAdapter(Context context, InterstitialLoader loader, Network network) {
        super(context, loader, network);
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
        LogUtils.LOGV(LogUtils.TAG_MONETIZATION, "Facebook interstitial displayed");

        if (impressionLogged == false) {
            impressionLogged = true;
        }
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        LogUtils.LOGV(LogUtils.TAG_MONETIZATION, "Facebook interstitial dismissed");

        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
    }

    @Override
    public void onError(Ad ad, com.facebook.ads.AdError adError) {
        if (mLoader != null) {
            mLoader.onAdRequestFailed(this);
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        if (mLoader != null) {
            mLoader.onAdRequestLoaded(this);
        }
    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void requestAd() {
        // Each request replaces any previous ad object held in the shared field.
        ad = new InterstitialAd(context, mNetwork.getCustomFields().getPlacementID());
        ad.setAdListener(this);
        ad.loadAd();
    }

    @Override
    public boolean showAd(OnInterstitialDismissedListener dismissListener) {
        this.dismissListener = dismissListener;
        // Any RuntimeException thrown while checking or showing is caught, and the method falls
        // through to return false.
        try {
            if (ad != null && ad.isAdLoaded()) {
                // A false result from show() is mapped to an error value, so only a true result
                // counts as shown and records an impression.
                AdError error = ad.show() ? null : AdError.INTERNAL_ERROR;

                if (error == null) {//showed the ad
                    mNetworkCapLimiter.recordImpression();
                    return true;
                }
            }
        } catch (RuntimeException re) {
            // showing failed; report the ad as not shown
        }
        return false;
    }

    @Override
    public void destroy() {
        // Unregistering the listener and clearing mLoader stops SDK callbacks that arrive after
        // destroy from reaching the loader.
        if (ad != null) {
            ad.destroy();
            ad.setAdListener(null);
            mLoader = null;
        }
        ad = null;
    }
}
