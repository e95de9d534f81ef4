/*
 * Wraps a Flurry interstitial and serves as its listener. requestAd creates a new ad for the
 * placement ID and fetches it; onFetched and onError report the outcome to the loader, and onClose
 * notifies the dismiss listener stored by showAd. showAd displays only a ready ad and counts an
 * impression, and destroy releases the SDK ad and clears the loader and the ad.
 */
package com.elnovik.nfa.interstitial.adapters;

import android.content.Context;

import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.flurry.android.ads.FlurryAdInterstitialListener;
import com.elnovik.nfa.Network;
import com.elnovik.nfa.interstitial.InterstitialLoader;

public class InterstitialFlurryAdapter extends InterstitialItem<FlurryAdInterstitial> implements FlurryAdInterstitialListener {


    public InterstitialFlurryAdapter(Context context, InterstitialLoader loader, Network networkConfig) {
        super(context, loader, networkConfig);
    }


    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void requestAd() {
        ad = new FlurryAdInterstitial(context, mNetwork.getCustomFields().getPlacementID());
        ad.setListener(this);
        ad.fetchAd();
    }

    @Override
    public boolean showAd(OnInterstitialDismissedListener dismissListener) {
        this.dismissListener = dismissListener;
        // isReady is false until the fetch has completed; in that case nothing is displayed, no
        // impression is counted and false is returned.
        if (ad != null && ad.isReady()) {
            ad.displayAd();
            // record that an impression was made.
            mNetworkCapLimiter.recordImpression();
            return true;
        }
        return false;
    }

    @Override
    public void destroy() {
        // The base call clears context; the loader and the ad are cleared here whether or not an
        // ad existed.
        super.destroy();
        if (ad != null) {
            ad.destroy();
            ad.setListener(null);
        }
        mLoader = null;
        ad = null;
    }

    @Override
    public void onFetched(FlurryAdInterstitial flurryAdInterstitial) {
        // onFetched and onError call mLoader without a null check, so they depend on destroy
        // detaching this listener before it sets mLoader to null.
        mLoader.onAdRequestLoaded(this);
    }

    @Override
    public void onAppExit(FlurryAdInterstitial flurryAdInterstitial) {
    }

    @Override
    public void onError(FlurryAdInterstitial flurryAdInterstitial,
                        FlurryAdErrorType flurryAdErrorType, int errorCode) {
        mLoader.onAdRequestFailed(this);
    }


    @Override
    public void onRendered(FlurryAdInterstitial flurryAdInterstitial) {

    }

    @Override
    public void onDisplay(FlurryAdInterstitial flurryAdInterstitial) {
    }

    @Override
    public void onClose(FlurryAdInterstitial flurryAdInterstitial) {
        // dismissListener is null when the no-argument showAd() was used, and then the close goes
        // unreported.
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
    }

    @Override
    public void onVideoCompleted(FlurryAdInterstitial flurryAdInterstitial) {

    }

    @Override
    public void onClicked(FlurryAdInterstitial flurryAdInterstitial) {
    }

}
