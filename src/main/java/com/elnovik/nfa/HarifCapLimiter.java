package com.elnovik.nfa;

import com.elnovik.utilities.LogUtils;

/**
 * The Harif build has no interstitial cap (CapLimiterFactory.getDefaultCapLimit gives none).
 */
public class HarifCapLimiter implements ICapLimiter {

    private static final String TAG = HarifCapLimiter.class.getName();

    @Override
    public boolean hasReachedCap() {
        return false;
    }

    /**
     * Only logs, so nothing is stored and hasReachedCap() stays false.
     */
    @Override
    public void recordImpression() {
        LogUtils.LOGI(TAG, "No cap, impression not recorded");
    }
}
