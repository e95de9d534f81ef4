package com.elnovik.viewadapters.v2.ads;

/**
 * Adapter side of an AdConsumer: told when an ad slot got its ad.
 */
public interface AdAdapter {

    /**
     * ad is the item whose slot has just been filled.
     */
    void onAdConsumed(NativeAdItem ad);
}
