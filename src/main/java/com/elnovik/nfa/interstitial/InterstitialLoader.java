package com.elnovik.nfa.interstitial;

import com.elnovik.nfa.interstitial.adapters.InterstitialItem;

/**
 * Orchestrates interstitial ads: the adapters report their loads and failures back to it.
 */
public interface InterstitialLoader {

    void init(boolean canShowAds);

    void requestAd();

    void onAdRequestLoaded(InterstitialItem item);

    void onAdRequestFailed(InterstitialItem item);

    void showAd(boolean enforcePauseChecking);

    void setStartTime(long startTime);

    void onPause();

    void onDestroy();
}
