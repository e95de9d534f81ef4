package com.elnovik.nfa;

import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;

import java.util.List;

/**
 * A list that holds native ad slots and takes the ads a NativeAdsManager loads for it.
 */
public interface AdConsumer {

    void consume(List<NativeAd> ads);

    void recycleAds();

    int missingAdsCount();

    List<NativeAdItem> getAds();

    void onDestroy();

    boolean improveAd(NativeAd ad);

    int canImproveAd(int priority);

    boolean isActive();

    String getTag();
}
