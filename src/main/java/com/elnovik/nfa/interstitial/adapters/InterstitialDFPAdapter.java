/*
 * Shows Ad Manager interstitials using a network description built in the constructor instead of
 * one passed in. The ad unit comes from a stored preference, falling back to the application's DFP
 * unit ID when that preference is empty. The constructor gives the network the name "DFP", sets
 * CapLimit(1, 1) on it and wraps it in a cap limiter. requestAd loads asynchronously and reports
 * to the loader, showAd displays the stored ad over the SplashActivity and records an impression,
 * and the ad's dismissal is forwarded to the listener stored by showAd.
 */
package com.elnovik.nfa.interstitial.adapters;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.elnovik.SplashActivity;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.nfa.CapLimit;
import com.elnovik.nfa.CapLimiter;
import com.elnovik.nfa.Network;
import com.elnovik.nfa.interstitial.InterstitialLoader;
import com.elnovik.utilities.SharedPreference;

public class InterstitialDFPAdapter extends InterstitialItem<AdManagerInterstitialAd> {
    private SplashActivity mActivity;


    public InterstitialDFPAdapter(Context context, InterstitialLoader loader) {
        super(loader);
        this.context = context;
        mActivity = (SplashActivity) context;
        String adUnitId = "";
        adUnitId = SharedPreference.readString("IOS_CONFIG_NTERSTITIAL", "");
        // TextUtils.isEmpty is true for both null and "", so an unset preference, read with the
        // default "", falls back to the application's unit ID.
        if (TextUtils.isEmpty(adUnitId)) {
            adUnitId = ElnoVikApplication.getDFPInterstitialUnitID();
        }
        System.out.println("adUnitId ===" + adUnitId);
        // The limiter is created last so that it is built from a network that already has its
        // name, ad unit and cap limit set.
        mNetwork = new Network();
        mNetwork.setNetworkName("DFP");
        mNetwork.setAdUnit(adUnitId);
        mNetwork.setCapLimit(new CapLimit(1, 1));
        mNetworkCapLimiter = new CapLimiter(mNetwork);



    }


    @Override
    public void start() {
    }

    @Override
    public void stop() {

    }

    @Override
    public void requestAd() {
        // The unit chosen in the constructor is read back from mNetwork, so each request uses the
        // same unit.
        AdManagerInterstitialAd.load(context, mNetwork.getAdUnit(), new AdManagerAdRequest.Builder().build(),
                new AdManagerInterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AdManagerInterstitialAd interstitialAd) {
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                if (dismissListener != null) {
                                    dismissListener.onDismissed();
                                }
                            }
                        });
                        // The ad is stored before the loader is notified, so a loader that calls
                        // showAd right away finds it.
                        ad = interstitialAd;
                        mLoader.onAdRequestLoaded(InterstitialDFPAdapter.this);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        // The stored ad is left unchanged here; only the loader is informed.
                        mLoader.onAdRequestFailed(InterstitialDFPAdapter.this);
                    }
                });
    }

    @Override
    public boolean showAd(OnInterstitialDismissedListener dismissListener) {
        this.dismissListener = dismissListener;
        if (this.ad != null) {
            this.ad.show(mActivity);
            mNetworkCapLimiter.recordImpression();
            return true;
        }
        return false;
    }

    /**
     * Nothing is released, so the ad, loader and listener stay in place after destroy.
     */
    @Override
    public void destroy() {
    }
}
