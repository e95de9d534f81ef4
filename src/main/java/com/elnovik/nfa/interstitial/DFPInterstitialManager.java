/*
 * Shows interstitials from a single InterstitialDFPAdapter behind the InterstitialLoader
 * interface, limited by a CapLimiter for the DFP unit ID. The constructor starts a request at
 * once. When the adapter reports a load, the item is stored and shown right away only if it
 * arrived quickly and MainActivity isn't paused. Later showAd calls reuse the stored item, and
 * nothing is shown until init(true) sets canShowAds.
 */
package com.elnovik.nfa.interstitial;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.elnovik.MainActivity;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.nfa.CapLimit;
import com.elnovik.nfa.CapLimiter;
import com.elnovik.nfa.interstitial.adapters.InterstitialDFPAdapter;
import com.elnovik.nfa.interstitial.adapters.InterstitialItem;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

public class DFPInterstitialManager implements InterstitialLoader, Application.ActivityLifecycleCallbacks {
    private InterstitialDFPAdapter interstitialDFPAdapter;
    private long requestStart;
    private long requestEnd;
    private CapLimiter mAdUnitCapLimiter;
    private InterstitialItem mInterstitialItem;
    /**
     * True from a MainActivity pause until its next resume; other activities don't change it.
     */
    private boolean isPaused;
    /**
     * Defaults to false, so showAd does nothing until init(true) is called.
     */
    private boolean canShowAds;

    public DFPInterstitialManager(Context context) {
        interstitialDFPAdapter = new InterstitialDFPAdapter(context, this);

        CapLimit capLimit = new CapLimit(1,1);
        // Impressions are counted per DFP unit ID; showAd checks this limiter and records each
        // impression in it.
        mAdUnitCapLimiter = new CapLimiter(ElnoVikApplication.getDFPInterstitialUnitID(), capLimit);

        // The request starts before init, so an ad that loads quickly is still held back by
        // canShowAds until init(true).
        requestAd();
    }

    @Override
    public void requestAd() {
        if (interstitialDFPAdapter.canShowAd()) {
            // Only a zero start time is replaced, so a value from setStartTime or an earlier
            // request stays the reference point for the load-time check.
            if (requestStart == 0) {
                requestStart = System.currentTimeMillis();
            }

            interstitialDFPAdapter.requestAd();
        }
    }

    @Override
    public void onAdRequestLoaded(InterstitialItem item) {
        requestEnd = System.currentTimeMillis();
        mInterstitialItem = item;

        // getTotalRequestTime is in seconds. With requestStart 10,000 ms and requestEnd 12,500 ms
        // it gives 2.5, and the ad shows. At exactly 3,000 ms apart it gives 3.0, and the ad is
        // only stored for a later showAd.
        if (getTotalRequestTime() < 3) {
            if (!isPaused) {
                showAd(true);
            }
        }
    }

    @Override
    public void onAdRequestFailed(InterstitialItem item) {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {
        ElnoVikApplication.getinstance().unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    public void init(boolean canShowAds) {
        LogUtils.LOGI(LogUtils.TAG_MONETIZATION, "Setting interstitial canShowAd to " + canShowAds);
        this.canShowAds = canShowAds;
    }

    @Override
    public void setStartTime(long startTime) {
        requestStart = startTime;
    }

    private double getTotalRequestTime() {
        return (requestEnd - requestStart) / 1000.0;
    }

    @Override
    public void showAd(boolean enforcePausedCheck) {
        // Callers pass false to show an ad even while MainActivity is paused.
        if (isPaused && enforcePausedCheck) {
            return;
        }

        if (!canShowAds) {
            return;
        }

        // The impression is recorded after the item is shown, so the next call's cap check counts
        // it.
        if (mInterstitialItem != null && mInterstitialItem.canShowAd() && !mAdUnitCapLimiter.hasReachedCap()) {
            mInterstitialItem.showAd();
            mAdUnitCapLimiter.recordImpression();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity instanceof MainActivity) {
            isPaused = false;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity instanceof MainActivity) {
            isPaused = true;
        }

        // Stores the simple name of every paused activity, not only MainActivity.
        SharedPreference.writeString("last_activity_paused", activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
