package com.elnovik.viewadapters.v2.ads;

import android.app.Activity;

import com.elnovik.nfa.AdConsumer;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.nfa.NFADelegate;
import com.elnovik.nfa.NFAResponse;
import com.elnovik.nfa.Network;
import com.elnovik.utilities.AdsRemovalHelper;
import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Native ads of one ad type on one screen: fetches the ad config of its ad unit, loads ads through the
 * config's networks in priority order (a NativeNFALoader moves on to the next network when one fails)
 * and hands the filled ads to the consumers of the lists.
 */
public class NativeAdsManager {

    public static final String TAG = NativeAdsManager.class.getSimpleName();

    private final Activity activity;
    private final int adType;
    private final ConfigFetcher configFetcher;
    private NFADelegate nfaDelegate;
    private boolean canShowAds;
    /**
     * Set by onDestroy. After that, config results, fills and recycles are ignored.
     */
    private boolean destroyed;
    private AdConsumer activeConsumer;
    /**
     * Only the latest consumer that asked before ads could be shown, or before the config arrived,
     * is kept.
     */
    private AdConsumer waitingConsumer;
    // loaded ads given back by the consumers, best network first
    private final PriorityQueue<NativeAd> realLoadedAds = new PriorityQueue<>();
    // ads being loaded and the consumer each one is for
    private final Map<NativeAd, AdConsumer> loadingAds = new HashMap<>();

    public interface INativeAdActivity {
        List<NativeAdsManager> getManagers();
    }

    public NativeAdsManager(Activity activity, int adType) {
        this.activity = activity;
        this.adType = adType;
        // This cached value is only the starting point. setCanShowAds later fills the consumers or
        // clears the ads.
        this.canShowAds = AdsRemovalHelper.canShowAdsCached();
        configFetcher = new ConfigFetcher(activity);
        // full content ads are configured per source: fetched once the item's source is known
        if (adType != ConfigFetcher.FULL_CONTENT) {
            fetchConfigWithSource(null);
        }
    }

    public void fetchConfigWithSource(String source) {
        configFetcher.fetchConfig(adType, source, new ConfigFetcher.onConfigFetchedListener() {
            @Override
            public void onFetched(NFAResponse response) {
                // The config can arrive after onDestroy. It is dropped then, so no delegate or
                // factories are created.
                if (destroyed) {
                    return;
                }
                LogUtils.LOGI(TAG, String.format("Ad config of %s: %s", ConfigFetcher.adTypeToString(adType), response));
                nfaDelegate = new NFADelegate(activity, response, adType, NativeAdsManager.this);
                nfaDelegate.initFactories();
                // canShowAds may still be false here. In that case fillConsumer just records the
                // consumer as waiting again.
                fillWaitingConsumers();
            }

            @Override
            public void onError() {
                // nfaDelegate stays null, so consumers keep waiting until a later fetch succeeds.
                LogUtils.LOGW(TAG, "No ad config for " + ConfigFetcher.adTypeToString(adType));
            }
        });
    }

    public boolean canShowAds() {
        return canShowAds;
    }

    public void setCanShowAds(boolean canShowAds) {
        LogUtils.LOGI(TAG, String.format("%s canShowAds = %b", ConfigFetcher.adTypeToString(adType), canShowAds));
        this.canShowAds = canShowAds;
        if (canShowAds) {
            fillWaitingConsumers();
        } else {
            // Destroys both the ads given back and the ads still loading. Results of those loads
            // are then ignored.
            clearLoadedAds();
        }
    }

    public void setActiveConsumer(AdConsumer consumer) {
        activeConsumer = consumer;
    }

    /**
     * Gives the consumer an ad for each of its empty slots: first the loaded ads given back, then new ads
     * loaded through the networks. When no slot is empty, looks for an ad of a better network than the worst shown.
     */
    public void fillConsumer(AdConsumer consumer) {
        if (consumer == null || destroyed) {
            return;
        }
        if (!canShowAds || nfaDelegate == null) {
            // Replaces any consumer that was already waiting.
            waitingConsumer = consumer;
            return;
        }

        // Ads already loading for this consumer count as filled, so repeated calls do not
        // over-request. For example, 3 empty slots with 1 ad loading give 2. A negative result
        // loads nothing.
        int missing = consumer.missingAdsCount() - countLoading(consumer);
        List<NativeAd> reused = new ArrayList<>();
        while (reused.size() < missing && !realLoadedAds.isEmpty()) {
            NativeAd ad = realLoadedAds.poll();
            // Ads that can no longer be recycled are destroyed and do not count toward the missing
            // slots.
            if (ad.recyclable()) {
                reused.add(ad);
            } else {
                ad.destroy();
            }
        }
        if (!reused.isEmpty()) {
            LogUtils.LOGI(TAG, String.format("%s reuses %d ads", consumer.getTag(), reused.size()));
            missing -= reused.size();
            consumer.consume(reused);
        }

        // Ads that were reused are still handed out when the cap is reached. Only new loads stop.
        if (nfaDelegate.hasReachedAdUnitCapLimit()) {
            LogUtils.LOGI(TAG, "Reached the ad unit cap, not loading ads for " + consumer.getTag());
            return;
        }

        for (int i = 0; i < missing; i++) {
            loadAd(consumer, nfaDelegate.getMaxNetworkPriority());
        }

        // Runs only when every slot is full and nothing was reused or is loading. It then loads
        // one ad from networks better than the worst one shown. For example, best 1 and worst
        // shown 3 give a load capped at priority 2.
        if (missing <= 0 && reused.isEmpty() && countLoading(consumer) == 0) {
            int worstPriority = consumer.canImproveAd(nfaDelegate.getBestPriority());
            if (worstPriority > nfaDelegate.getBestPriority()) {
                loadAd(consumer, worstPriority - 1);
            }
        }
    }

    private void loadAd(AdConsumer consumer, int maxNetworkPriority) {
        NativeAd ad = new NativeAd(activity, this);
        ad.setAdType(adType);
        ad.setListener(new NativeAd.NativeAdListener() {
            @Override
            public void onAdLoaded(NativeAd nativeAd) {
                onAdRequestDone(nativeAd);
            }
        });
        // Registered before loading, so a callback fired during loadAd still finds its consumer.
        loadingAds.put(ad, consumer);
        ad.loadAd(maxNetworkPriority);
    }

    // called when an ad has loaded or every network failed for it
    private void onAdRequestDone(NativeAd ad) {
        // A missing entry means clearLoadedAds already dropped and destroyed this ad.
        AdConsumer consumer = loadingAds.remove(ad);
        if (consumer == null) {
            return;
        }
        if (!ad.isLoaded()) {
            LogUtils.LOGI(TAG, "No network filled an ad for " + consumer.getTag());
            ad.destroy();
            return;
        }
        // The consumer may have been filled meanwhile. If so, the ad tries to replace a worse one,
        // and otherwise it is kept for reuse.
        if (consumer.missingAdsCount() > 0) {
            consumer.consume(Collections.singletonList(ad));
        } else if (!consumer.improveAd(ad)) {
            realLoadedAds.add(ad);
        }
    }

    /**
     * Compares by identity, because one consumer can have several ads loading.
     */
    private int countLoading(AdConsumer consumer) {
        int count = 0;
        for (AdConsumer c : loadingAds.values()) {
            if (c == consumer) {
                count++;
            }
        }
        return count;
    }

    private void fillWaitingConsumers() {
        // Cleared before filling, since fillConsumer may set it again when ads still cannot be
        // shown.
        AdConsumer waiting = waitingConsumer;
        waitingConsumer = null;
        if (activeConsumer != null) {
            fillConsumer(activeConsumer);
        }
        // Skips the waiting consumer when it is the active one, so it is not filled twice.
        if (waiting != null && waiting != activeConsumer) {
            fillConsumer(waiting);
        }
    }

    public void recycle(NativeAd ad) {
        if (ad == null || destroyed) {
            return;
        }
        // Keeps only loaded, still recyclable ads, and each ad only once.
        if (ad.isLoaded() && ad.recyclable() && !realLoadedAds.contains(ad)) {
            realLoadedAds.add(ad);
        }
    }

    public void recycle(NativeAdItem item) {
        // getAssignedAd may return null, and recycle ignores null.
        recycle(item.getAssignedAd());
    }

    public void onListModeChanged() {
        // the ads given back were laid out for the other list mode
        for (NativeAd ad : realLoadedAds) {
            ad.destroy();
        }
        realLoadedAds.clear();
    }

    public void onResume() {
        if (nfaDelegate != null && nfaDelegate.getFacebookAdFactory() != null) {
            nfaDelegate.getFacebookAdFactory().clearExpiredAds();
        }
        if (activeConsumer != null) {
            fillConsumer(activeConsumer);
        }
    }

    public void onPause() {
        // drop the ads given back that have expired meanwhile
        Iterator<NativeAd> iterator = realLoadedAds.iterator();
        while (iterator.hasNext()) {
            NativeAd ad = iterator.next();
            if (!ad.recyclable()) {
                ad.destroy();
                iterator.remove();
            }
        }
    }

    public void onDestroy() {
        destroyed = true;
        if (nfaDelegate != null) {
            nfaDelegate.onDestroy(realLoadedAds); // unseen Facebook / Flurry ads go back to their factories
        }
        clearLoadedAds();
        activeConsumer = null;
        waitingConsumer = null;
    }

    private void clearLoadedAds() {
        for (NativeAd ad : realLoadedAds) {
            ad.destroy();
        }
        realLoadedAds.clear();
        // Copied and cleared before destroying, so a callback fired by destroy finds no consumer
        // and the map is not changed during iteration.
        List<NativeAd> loading = new ArrayList<>(loadingAds.keySet());
        loadingAds.clear();
        for (NativeAd ad : loading) {
            ad.destroy();
        }
    }

    /**
     * This method and the getters below need the config to have arrived first. Before that,
     * nfaDelegate is null.
     */
    public Network getNetworksAt(int index) {
        return nfaDelegate.getNetworksAt(index);
    }

    public int getMaxNetworkPriority() {
        return nfaDelegate.getMaxNetworkPriority();
    }

    public Network getNetworkWithFilledAds() {
        return nfaDelegate.getNetworkWithFilledAds();
    }

    /**
     * The network to try after a failure: the same one until its retries are used, then the next by priority,
     * null once the last network has failed.
     */
    public Network getNetworkByRetryCount(int retryCount, Network network) {
        Network next = nfaDelegate.getNextNetwork(retryCount, network);
        // Once the retries are used, wrapping back to the first network means every network has
        // failed.
        if (retryCount > NFADelegate.RETRIES_PER_NETWORK && next == nfaDelegate.getNetworksAt(0)) {
            return null;
        }
        return next;
    }

    public FacebookAdFactory getFacebookAdFactory() {
        return nfaDelegate.getFacebookAdFactory();
    }

    public FlurryAdFactory getFlurryAdFactory() {
        return nfaDelegate.getFlurryAdFactory();
    }

    public SharethroughAdFactory getDefaultSharethroughAdFactory() {
        return nfaDelegate.getDefaultSharethroughAdFactory();
    }

    public SharethroughAdFactory getSharethroughAdFactory(String placementKey) {
        return nfaDelegate.getSharethroughAdFactory(placementKey);
    }
}
