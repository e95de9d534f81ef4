package com.elnovik.viewadapters.v2.ads;

/**
 * Pool of preloaded native ads of one network.
 */
public interface IAdFactory<T> {

    void loadAds();

    T getAd();

    /**
     * Takes back an ad obtained from getAd so it can be handed out again.
     */
    void restoreAd(T ad);

    boolean hasAds();
}
