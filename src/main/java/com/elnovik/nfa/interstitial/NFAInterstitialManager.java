/*
 * Runs an interstitial waterfall built from fetched ad configuration. The config callback creates
 * one InterstitialItem per network, skipping nulls, and a cap limiter, then sets isAfterInit and
 * makes the first request. requestAd always asks the item at currentItemIndex. A failure moves the
 * index to the next item and schedules a retry on the main-thread handler, while a load leaves the
 * index in place so showAd uses that item. Application lifecycle callbacks track whether
 * MainActivity is paused and which activity paused last, which lets an ad follow the splash
 * screen. The destroyed flag makes late callbacks return early after onDestroy.
 */
package com.elnovik.nfa.interstitial;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnovik.MainActivity;
import com.elnovik.SplashActivity;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.nfa.CapLimit;
import com.elnovik.nfa.CapLimiterFactory;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.nfa.ICapLimiter;
import com.elnovik.nfa.InterstitialImpressionGuardian;
import com.elnovik.nfa.NFAResponse;
import com.elnovik.nfa.Network;
import com.elnovik.nfa.interstitial.adapters.InterstitialItem;
import com.elnovik.utilities.AdsRemovalHelper;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NFAInterstitialManager implements InterstitialLoader, Application.ActivityLifecycleCallbacks {
    private List<InterstitialItem> items;
    private Context context;
    private int currentItemIndex;
    private Map<String, Long> requestedTimesMap;
    private boolean isRequesting;
    private Handler handler;
    private boolean isPaused;
    private boolean destroyed;
    private long requestStart;
    private long requestEnd;
    private boolean isAfterInit;
    private ICapLimiter mAdUnitCapLimiter;

    private InterstitialItem.OnInterstitialDismissedListener dismissedListener;
    private boolean canShowAds;
    private String lastPausedActivity;


    /**
     * Retry delay in milliseconds, used when the failed network was requested less than 10,000 ms
     * ago or the index did not move.
     */
    private static long NO_FILL_RETRY = 1000 * 10;
    /**
     * Static, so its cap counts impressions from every instance of this manager, not just this
     * one.
     */
    private static InterstitialImpressionGuardian impressionGuardian = new InterstitialImpressionGuardian();

    public NFAInterstitialManager(final Context context) {
        this(context, null);
    }

    public NFAInterstitialManager(final Context context, InterstitialItem.OnInterstitialDismissedListener dismissedListener) {
        this.context = context;
        this.requestedTimesMap = new HashMap<>();
        items = new ArrayList<>();
        // Load time is measured from construction unless setStartTime replaces this value.
        requestStart = System.currentTimeMillis();
        handler = new Handler(Looper.getMainLooper());
        // Starts from the cached value; init can change it later.
        this.canShowAds = AdsRemovalHelper.canShowAdsCached();
        this.dismissedListener = dismissedListener;

        ConfigFetcher fetcher = new ConfigFetcher(context);
        fetcher.fetchConfig(1, new ConfigFetcher.onConfigFetchedListener() {
            @Override
            public void onFetched(NFAResponse response) {
                //avoid crashes after activity has been destroyed
                if (CommonUtilities.isActivityDestroyed((Activity) NFAInterstitialManager.this.context) || destroyed) {
                    return;
                }

                // Items are added in the order the response lists networks, and that order is the
                // order of the waterfall.
                for (Network network : response.getNetworks()) {
                    InterstitialItem item = InterstitialItem.InterstitialItemFactory.getInterstitialItem(NFAInterstitialManager.this.context,
                            NFAInterstitialManager.this, network);
                    if (item != null) {
                        NFAInterstitialManager.this.items.add(item);
                    }
                }

                CapLimit configCap = response.getCapLimit();

                // Fallback if configCap is null
                CapLimit capLimit = configCap == null ? CapLimiterFactory.getDefaultCapLimit(context) : configCap;
                // The limiter exists only after this callback, so before it requestAd skips the
                // cap check, and showAd is stopped earlier by isAfterInit.
                mAdUnitCapLimiter = CapLimiterFactory.getInstance(context, capLimit);

                // Set only after items and limiter are ready, so requestAd's guard lets this first
                // request through.
                isAfterInit = true;
                requestAd();
            }

            @Override
            public void onError() {
                // On a config error no items are added and isAfterInit stays false, so requestAd
                // and showAd return early for this instance.
                Intent intent = new Intent("EVENT_INTERSTITIAL_LOADER_CHANGE");
                LocalBroadcastManager.getInstance(NFAInterstitialManager.this.context).sendBroadcast(intent);
            }
        });

        // Registered immediately, so pause state is tracked even before the config arrives.
        ElnoVikApplication.getinstance().registerActivityLifecycleCallbacks(this);
    }




    @Override
    public void requestAd() {
        if (!isAfterInit || items.isEmpty() || destroyed) {
            LogUtils.LOG_MONETIZATION("Interstitial",  "Cannot request ad");
            return;
        }

        if (mAdUnitCapLimiter != null && mAdUnitCapLimiter.hasReachedCap()) {
            LogUtils.LOG_MONETIZATION("Interstitial", "Reached cap limit, won't request for ad");
            return;
        }

        // Only a zero value is replaced; otherwise the construction time or setStartTime value is
        // kept.
        if (requestStart == 0) {
            requestStart = System.currentTimeMillis();
        }

        InterstitialItem nextItem = getCurrentItem();

        // isRequesting prevents a second request while one is pending; onAdRequestLoaded and
        // onAdRequestFailed clear it.
        if (nextItem != null && nextItem.canShowAd() && !isRequesting) {
            if (nextItem.getNetwork() != null) {
                LogUtils.LOG_MONETIZATION("Interstitial", "Requesting interstitial ad from %s", nextItem.getNetwork().getNetworkName());
            }

            isRequesting = true;

            if (nextItem.getNetwork() != null) {
                String networkName = nextItem.getNetwork().getNetworkName();
                if (!TextUtils.isEmpty(networkName)) {
                    // onAdRequestFailed reads this time to decide the retry delay for the same
                    // network.
                    requestedTimesMap.put(networkName, System.currentTimeMillis());
                }
            }

            nextItem.requestAd();
        }
    }

    private InterstitialItem getCurrentItem() {
        // Returns null when the list is empty, as before config or after onDestroy clears it.
        if (currentItemIndex < items.size()) {
            return items.get(currentItemIndex);
        }
        return null;
    }

    @Override
    public void onAdRequestLoaded(InterstitialItem item) {
        if (destroyed) {
            return;
        }

        // currentItemIndex is left as is, so showAd and hasLoadedAd use the item that just loaded.
        isRequesting = false;
        requestEnd = System.currentTimeMillis();
        LogUtils.LOG_MONETIZATION("Interstitial", "Loaded ad from %s in %f ms", item.getNetwork().getNetworkName(), getTotalRequestTime());
    }

    @Override
    public void onAdRequestFailed(InterstitialItem item) {
        if (destroyed) {
            return;
        }

        isRequesting = false;

        int oldIndex = currentItemIndex;
        // Wraps around. With three items, a failure at index 2 moves to 0. With one item the index
        // stays 0, so isLast below is true only when the list has a single item.
        currentItemIndex = (currentItemIndex + 1) % items.size();

        long nextRequestDelay = 0;
        // If the map has no entry for the name, get returns null and the ten-second check below is
        // false.
        Long requestedTime = 0L;

        if (item.getNetwork() != null) {
            String networkName = item.getNetwork().getNetworkName();
            if (!TextUtils.isEmpty(networkName)) {
                requestedTime = requestedTimesMap.get(networkName);
            }
        }

        // If millisSince gives 4,000 for the recorded time, 4,000 < 10,000 and the retry waits
        // NO_FILL_RETRY; otherwise a second network is retried with no delay.
        boolean triedLessThanTenSecondsAgo = requestedTime != null && DateTimeUtil.millisSince(requestedTime) < 1000 * 10;
        boolean isLast = currentItemIndex == oldIndex;

        if (triedLessThanTenSecondsAgo || isLast) {
            nextRequestDelay = NO_FILL_RETRY;
        }

        LogUtils.LOG_MONETIZATION("Interstitial", "Failed to load interstitial ad from %s requesting new one in %d seconds", item.getNetwork().getNetworkName(),
                nextRequestDelay);

        // The retry runs requestAd on the main looper against the new current item; onPause and
        // onDestroy remove these pending posts.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestAd();
            }
        }, nextRequestDelay);
    }

    @Override
    public void showAd(boolean enforcePauseChecking) {
        // With enforcePauseChecking false an ad can show while MainActivity is paused, but never
        // after destroy.
        if ((enforcePauseChecking && isPaused) || destroyed) {
            LogUtils.LOGI(LogUtils.TAG_MONETIZATION, "Tried to show interstitial while is paused");
            return;
        }

        if (!canShowAds) {
            LogUtils.LOGI(LogUtils.TAG_MONETIZATION, "Called showAd() while interstitial canShowAd is false");
            return;
        }

        if (!isAfterInit) {
            LogUtils.LOGI(LogUtils.TAG_MONETIZATION, "Skipping showAd(), isAfterInit = false");
            return;
        }

        InterstitialItem item = getCurrentItem();

        // Both the per-unit limiter and the shared guardian must have room. The limiter being null
        // before config also blocks showing.
        if (mAdUnitCapLimiter != null && !mAdUnitCapLimiter.hasReachedCap()
                && !impressionGuardian.hasReachedCap()){

            String adFrom = "NONE";

            if (item != null && item.canShowAd()) {
                // Impressions and revenue are recorded only when showAd returns true; on false the
                // current item is requested again.
                if (item.showAd(dismissedListener)) {
                    adFrom = item.getNetwork().getNetworkName();
                    mAdUnitCapLimiter.recordImpression();
                    impressionGuardian.recordImpression();
                    LogUtils.LOG_MONETIZATION("Interstitial", "Showing ad - %s", adFrom);
                    AnalyticsManager.logRevenue("Ad impression", "0.003");
                } else {
                    requestAd();
                }

                // Logged for every attempt on a ready item, with "NONE" as the filler when showing
                // failed.
                AnalyticsManager.log("Ad Impression Opportunity",
                        EventParameter.from("Type", "interstitial"),
                        EventParameter.from("Filled By", adFrom));
            } else if (item == null) {
                requestAd();
            }
        }
    }

    @Override
    public void init(boolean canShowAds) {
        if (destroyed) {
            return;
        }

        LogUtils.LOG_MONETIZATION("Interstitial", "Setting interstitial canShowAd = %b", canShowAds);
        this.canShowAds = canShowAds;
    }


    @Override
    public void onPause() {
        // Cancels only pending retries; nothing in this class reschedules them when the activity
        // resumes.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        // Set first so load, fail and config callbacks arriving later return early.
        destroyed = true;
        ElnoVikApplication.getinstance().unregisterActivityLifecycleCallbacks(this);
        handler.removeCallbacksAndMessages(null);

        for (InterstitialItem interstitialItem : items) {
            if (interstitialItem != null) {
                interstitialItem.destroy();
            }
        }

        // After clearing, getCurrentItem returns null, so hasLoadedAd is false and the start and
        // stop hooks do nothing.
        items.clear();
        dismissedListener = null;

    }

    public boolean hasLoadedAd() {
        return getCurrentItem() != null && getCurrentItem().canShowAd();
    }

    @Override
    public void setStartTime(long startTime) {
        requestStart = startTime;
    }

    private double getTotalRequestTime() {
        return (requestEnd - requestStart) / 1000.0;
    }

    private boolean isMainActivity(Activity activity) {
        return activity instanceof MainActivity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // lastPausedActivity names the splash screen when it was the last activity paused before
        // MainActivity is created.
        if (isMainActivity(activity) && SplashActivity.class.getSimpleName().equals(lastPausedActivity)) {
            LogUtils.LOG_MONETIZATION("Interstitial", "Trying to show ad after splash");

            if (hasLoadedAd()) {
                // Passes false so that isPaused, which MainActivity's first resume has not yet
                // cleared, does not block the ad.
                showAd(false);
            } else if (dismissedListener != null){
                //only auto-destroy if listener is not null
                LogUtils.LOG_MONETIZATION("Interstitial", "No ad available after splash, calling onDestroy()");
                // Without a listener the manager stays alive and keeps its items for later showAd
                // calls.
                onDestroy();
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (isMainActivity(activity) && getCurrentItem() != null) {
            // The current item's start and stop follow MainActivity's visibility.
            getCurrentItem().start();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (isMainActivity(activity)) {
            isPaused = false;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (isMainActivity(activity)) {
            isPaused = true;
        }

        // Records every activity, which lets onActivityCreated detect the step from the splash
        // screen to MainActivity.
        lastPausedActivity = activity.getClass().getSimpleName();
        SharedPreference.writeString("last_activity_paused", activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (isMainActivity(activity) && getCurrentItem() != null) {
            getCurrentItem().stop();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }


}
