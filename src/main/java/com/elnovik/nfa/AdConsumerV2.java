/*
 * Extends AdConsumer with filling, access to the ad manager and ad type, an active flag that can
 * be set, binding to an AdAdapterV2, and computing positions from a full row list and an ad row
 * list.
 */
package com.elnovik.nfa;

import com.elnovik.viewadapters.v2.ads.AdAdapterV2;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.List;

/**
 * Ad consumer of the RecyclerView adapters that implement AdAdapterV2.
 */
public interface AdConsumerV2 extends AdConsumer {

    void fill();

    NativeAdsManager getAdManager();

    int getAdType();

    List<NativeAd> getNativeAds();

    List<Integer> getPositions(List<RecyclerViewModel> viewModels, List<RecyclerViewModel> adsModels);

    void setActive(boolean active);

    void setAdapter(AdAdapterV2 adapter);
}
