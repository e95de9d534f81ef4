/*
 * Keeps one Sharethrough SDK client per placement key and tracks how many of its ready ads
 * adapters have already taken. hasAds compares the SDK's ready count with that used count and,
 * when none are left, starts a new fetch at most once every 15 seconds. The SDK's newAdsToShow
 * callback resets the used count, and incAdUsed must follow each ad an adapter takes.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.util.SparseArray;

import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.LogUtils;
import com.sharethrough.sdk.STRSdkConfig;
import com.sharethrough.sdk.Sharethrough;

import java.util.concurrent.TimeUnit;

public class SharethroughAdFactory {
    private static String TAG = "SharethroughAdFactory";
    private Sharethrough sharethrough;

    /**
     * Lazily created cache keyed by placementKey.hashCode(); nothing in this class removes
     * entries.
     */
    private static SparseArray<SharethroughAdFactory> instances;

    private long lastFetchTime;
    private int usedAdsCount; // ads handed out by this factory

    public static SharethroughAdFactory getInstance(Context context, String placementKey) {
        if (instances == null) {
            instances = new SparseArray<>();
        }

        int hash = placementKey.hashCode();
        SharethroughAdFactory factory = instances.get(hash);
        if (factory == null) {
            factory = new SharethroughAdFactory(context, placementKey);
            instances.put(hash, factory);
        }

        return factory;
    }

    private SharethroughAdFactory(final Context context, String placementKey) {
        // The application context lets the cached SDK client outlive any activity without holding
        // on to it.
        STRSdkConfig config = new STRSdkConfig(context.getApplicationContext(), placementKey);
        sharethrough = new Sharethrough(config);

        sharethrough.setOnStatusChangeListener(new Sharethrough.OnStatusChangeListener() {

            @Override
            public void newAdsToShow() {
                // Once new ads arrive, every ready ad counts as available again.
                usedAdsCount = 0;
            }

            @Override
            public void noAdsToShow() {
                LogUtils.LOG_MONETIZATION(TAG, "noAdsToShow()");
            }
        });

        // A fetch starts as soon as the factory is created.
        fetchAds();
    }

    private boolean canFetchAds() {
        long pollInterval = 15;
        // True when more than 15000 ms have passed since the last fetch; for example, 20 s after
        // the constructor's fetch, hasAds may fetch again.
        return DateTimeUtil.millisSince(lastFetchTime) > TimeUnit.SECONDS.toMillis(pollInterval);
    }

    public Sharethrough getSharethrough() {
        return sharethrough;
    }

    public boolean hasAds() {
        // With 3 ready and 3 used, 0 are available, so this returns false and may start a fetch,
        // but that fetch does not change this call's answer.
        boolean hasAvailable = (sharethrough.getNumberOfAdsReadyToShow() - usedAdsCount) > 0;
        if (!hasAvailable) {
            if (canFetchAds()) {
                fetchAds();
            }
        }
        return hasAvailable;
    }

    private void fetchAds() {
        LogUtils.LOG_MONETIZATION(TAG, "fetchAds()");
        sharethrough.fetchAds();
        lastFetchTime = System.currentTimeMillis();
    }

    public void incAdUsed() {
        usedAdsCount++;
    }

}
