/*
 * Limits how often an ad unit, alone or paired with one network, may show within a time window.
 * Each impression is stored as a millisecond timestamp string in a shared-preference string list
 * under a key built from the unit and network. Before counting or recording, entries older than
 * the CapLimit's hour window are pruned and the list is written back, and hasReachedCap compares
 * the remaining count with the CapLimit's times.
 */
package com.elnovik.nfa;

import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

import java.util.Iterator;
import java.util.List;

/**
 * Used to limit impressions. Will record impressions with the timestamp applied and only allow a given amount of impressions
 * with a timestamp that is in the CapLimit frequency
 */
public class CapLimiter implements ICapLimiter {

    private static String TAG = CapLimiter.class.getName();
    private CapLimit mCapLimit;
    private String mNetworkName;
    private String mAdUnit;
    /**
     * True only for the unit-only constructor, whose key is the ad unit alone, so impressions from
     * every network count together.
     */
    private boolean isAdUnitCapLimiter;

    public CapLimiter(String adUnit, String networkName, CapLimit capLimit) {
        this.mNetworkName = networkName;
        this.mAdUnit = adUnit;
        this.mCapLimit = capLimit;
        this.isAdUnitCapLimiter = false;
    }

    public CapLimiter(Network network) {
        this.mAdUnit = network.getAdUnit();
        this.mNetworkName = network.getNetworkName();
        this.mCapLimit = network.getCapLimit();
        this.isAdUnitCapLimiter = false;

    }

    public CapLimiter(String adUnit, CapLimit capLimit) {
        this.mAdUnit = adUnit;
        this.mCapLimit = capLimit;
        this.isAdUnitCapLimiter = true;
    }

    @Override
    public boolean hasReachedCap() {
        boolean hasReachedCap = false;

        //Without a CapLimit there is no cap, so it can always show
        if (mCapLimit == null) {
            return hasReachedCap;
        }

        int adsSinceCapFrequency = getAdsShownSinceCapFrequency();
        LogUtils.LOGI(TAG, "ads since cap = " + adsSinceCapFrequency);
        // With a limit of 2 times, two impressions still inside the window give 2 >= 2, so the cap
        // is reached.
        if (adsSinceCapFrequency >= mCapLimit.getTimes()) {
            hasReachedCap = true;
        }

        return hasReachedCap;
    }

    private int getAdsShownSinceCapFrequency() {
        // Pruning first keeps expired impressions out of the count.
        clearOldRecords();
        //Grab the impressions stored under this limiter's key
        List<String> adImpressions = SharedPreference.readStringList(getKey());
        return adImpressions.size();
    }

    @Override
    public void recordImpression() {
        clearOldRecords();

        LogUtils.LOGI(TAG, "Recording imp for " + getKey());

        long ts = System.currentTimeMillis();
        List<String> s = SharedPreference.readStringList(getKey());
        s.add(String.valueOf(ts));
        SharedPreference.writeStringList(getKey(), s);

    }

    private String getKey() {
        // Unit "u" with network "n" gives the key "u;n".
        return isAdUnitCapLimiter ? mAdUnit : mAdUnit + ";" + mNetworkName;
    }

    private void clearOldRecords() {
        if (mCapLimit == null) {
            return;
        }

        //Grab a pool of impressions for this network and ad unit
        List<String> adImpressions = SharedPreference.readStringList(getKey());
        long ts1 = System.currentTimeMillis();

        int lastRecordSize = adImpressions.size();
        LogUtils.LOGI(TAG, "lastRecordSize = " + lastRecordSize);

        Iterator<String> iter = adImpressions.iterator();
        while (iter.hasNext()) {
            String s = iter.next();
            // Each entry is parsed as a long, so the list must hold only timestamp strings like
            // those recordImpression writes.
            double hrsDiff = hoursDiff(ts1, Long.valueOf(s));
            LogUtils.LOGI(TAG, "hrsDiff = " + hrsDiff);

            // An impression exactly at the window's edge is kept; only older ones are removed.
            if (hrsDiff > mCapLimit.getFrequencyInHours()) {
                iter.remove();
                LogUtils.LOGI(TAG, "removing item with hrsDiff = " + hrsDiff);
            }
        }
        SharedPreference.writeStringList(getKey(), adImpressions);
    }

    private double hoursDiff(long ts1, long ts2) {
        // 3.6E06 is milliseconds per hour, so a 5,400,000 ms gap is 1.5 hours; the absolute value
        // makes the order of the two timestamps irrelevant.
        return Math.abs(ts1 - ts2) / 3.6E06;
    }
}
