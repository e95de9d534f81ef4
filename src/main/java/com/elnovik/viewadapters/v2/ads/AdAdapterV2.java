package com.elnovik.viewadapters.v2.ads;

import com.elnovik.nfa.AdConsumerV2;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.List;

/**
 * Adapter side of AdConsumerV2: places ad models in its list and shows the ads consumed.
 */
public interface AdAdapterV2 {

    void onAdConsumed(List<NativeAd> nativeAds);

    /**
     * Returns the ad models of the given ad type that are already placed in the list.
     */
    List<RecyclerViewModel> getAdModels(int adType);

    void fillAds();

    void fillConsumer(AdConsumerV2 consumer);

    List<AdConsumerV2> getConsumers();
}
