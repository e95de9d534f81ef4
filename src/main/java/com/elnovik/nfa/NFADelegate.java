/*
 * Coordinates the ad networks listed in a fusion API response for one ad type. init keeps the
 * network list and a CapLimiter for the ad unit. initFactories then creates one factory per
 * supported network name, and fetching code steps through the networks with getNextNetwork. Each
 * factory field is set only once, so the first matching network's placement wins. onDestroy hands
 * unshown ads back to their factories, and getNetworkWithFilledAds maps a factory that holds ads
 * back to its network entry.
 */
package com.elnovik.nfa;

import android.content.Context;

import com.flurry.android.ads.FlurryAdNative;
import com.elnovik.viewadapters.v2.ads.FacebookAdFactory;
import com.elnovik.viewadapters.v2.ads.FlurryAdFactory;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.ads.SharethroughAdFactory;

import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

public class NFADelegate {

    /**
     * Number of attempts allowed on the same network before getNextNetwork moves on: attempts 0
     * and 1 stay on the latest network, and attempt 2 advances.
     */
    public static final int RETRIES_PER_NETWORK = 1;

    private final NativeAdsManager adsManager;

    /**
     * Networks in the order the response gives them; indices used by getNextNetwork and
     * getNetworksAt refer to this order, and each init replaces the list.
     */
    List<Network> networks;

    private SharethroughAdFactory sharethroughAdFactory;

    private FacebookAdFactory facebookAdFactory;

    private FlurryAdFactory flurryAdFactory;

    private Context context;

    private CapLimiter adUnitCapLimiter;

    public NFADelegate(Context context, NFAResponse fusionApiResponse, int adType, final NativeAdsManager adsManager) {
        this.context = context;
        this.adsManager = adsManager;
        init(fusionApiResponse, adType);
    }

    /**
     * Unlike getDefaultSharethroughAdFactory, this looks up a factory for the given placement on
     * every call and does not store it in the field.
     */
    public SharethroughAdFactory getSharethroughAdFactory(String placementId) {
        return SharethroughAdFactory.getInstance(context, placementId);
    }

    public SharethroughAdFactory getDefaultSharethroughAdFactory() {
        return sharethroughAdFactory;
    }

    public FacebookAdFactory getFacebookAdFactory() {
        return facebookAdFactory;
    }

    public FlurryAdFactory getFlurryAdFactory() {
        return flurryAdFactory;
    }

    void initFacebookAdFactory(String placementId) {
        // The null guard keeps the first factory created, so later Facebook entries with another
        // placement are ignored.
        if (facebookAdFactory == null) {
            facebookAdFactory = FacebookAdFactory.getInstance(context, placementId);
        }
    }

    void initSharethroughFactory(String placementKey) {
        if (sharethroughAdFactory == null) {
            sharethroughAdFactory = SharethroughAdFactory.getInstance(context, placementKey);
        }
    }

    void initFlurryFactory(String placementId) {
        if (flurryAdFactory == null) {
            flurryAdFactory = FlurryAdFactory.getInstance(context, placementId);
        }
    }

    /**
     * Replaces the network list and the cap limiter but leaves existing factories in place, so a
     * later initFactories will not pick up new placements for networks that already have a
     * factory.
     */
    public void init(NFAResponse response, int adType) {
        String adUnit = ConfigFetcher.getAdUnit(adType);
        networks = response.getNetworks();
        adUnitCapLimiter = new CapLimiter(adUnit, response.getCapLimit());
    }

    /**
     * Must run after init. Names are matched case-insensitively, and networks with any other name
     * get no factory.
     */
    public void initFactories(){
        // init factories (based on NFA response)
        for (Network network : networks) {
            if ("Facebook".equalsIgnoreCase(network.getNetworkName())) {
                initFacebookAdFactory(network.getCustomFields().getPlacementID());
            }

            if ("Sharethrough".equalsIgnoreCase(network.getNetworkName())) {
                initSharethroughFactory(network.getCustomFields().getPlacementKey());
            }

            if ("Flurry".equalsIgnoreCase(network.getNetworkName())) {
                initFlurryFactory(network.getCustomFields().getPlacementID());
            }
        }
    }

    /**
     * For each ad in the queue that has no recorded impression, hands its SDK object back to the
     * owning factory and drops it from the queue; ads already shown stay. Removing through the
     * iterator lets the queue change during the walk.
     */
    public void onDestroy(PriorityQueue<NativeAd> realLoadedAds) {
        if (realLoadedAds == null) return;
        Iterator<NativeAd> iterator = realLoadedAds.iterator();
        while (iterator.hasNext()) {
            NativeAd nativeAd = iterator.next();
            if (!nativeAd.isImpressionRecorded()) {
                restoreAd(nativeAd.getRealAd());
                iterator.remove();
            }
        }
    }

    /**
     * Only Facebook and Flurry ads go back to a factory; any other type, and any ad whose factory
     * was never created, is left alone.
     */
    private void restoreAd(Object ad) {
        if (ad instanceof com.facebook.ads.NativeAd) {
            if (facebookAdFactory != null)
                facebookAdFactory.restoreAd((com.facebook.ads.NativeAd) ad);
        }

        if (ad instanceof FlurryAdNative) {
            if (flurryAdFactory != null)
                flurryAdFactory.restoreAd((FlurryAdNative) ad);
        }
    }

    public boolean hasReachedAdUnitCapLimit() {
        // False until init has created a limiter.
        return adUnitCapLimiter != null && adUnitCapLimiter.hasReachedCap();
    }

    /**
     * Example with networks [A, B, C]: latest C at attempt 2 gives index (2 + 1) % 3 = 0, so A. A
     * latest that is not in the list gives indexOf -1 and so index 0. The list must be non-empty.
     */
    public Network getNextNetwork(int currentAdAttempt, Network latestNetwork) {
        Network nextNetwork = latestNetwork;

        if (currentAdAttempt <= RETRIES_PER_NETWORK) {
            return nextNetwork;
        }

        int nextIdx = (networks.indexOf(latestNetwork) + 1) % networks.size();
        nextNetwork = this.networks.get(nextIdx);

        return nextNetwork;
    }

    public Network getNetworksAt(int networkIndex) {
        // Returns null instead of reading once the index reaches the list size.
        if (networkIndex < networks.size()) return networks.get(networkIndex);
        return null;
    }

    /**
     * Reads the first entry, which holds the lowest priority value only when the list is in the
     * ascending order that Network.compareTo gives.
     */
    public int getBestPriority() {
        return networks.get(0).getPriority();
    }

    /**
     * Reads the last entry; this is the highest priority value under the same ascending-order
     * condition.
     */
    public int getMaxNetworkPriority() {
        return networks.get(networks.size() - 1).getPriority();
    }

    /**
     * Factories are checked in the fixed order Facebook, Sharethrough, Flurry, so the first one
     * with ads wins regardless of priority. The result is null if no list entry carries that name.
     */
    public Network getNetworkWithFilledAds() {
        if (facebookAdFactory != null && facebookAdFactory.hasAds()) {
            return getNetworkWithName("Facebook");
        }
        if (sharethroughAdFactory != null && sharethroughAdFactory.hasAds()) {
            return getNetworkWithName("Sharethrough");
        }
        if (flurryAdFactory != null && flurryAdFactory.hasAds()) {
            return getNetworkWithName("Flurry");
        }
        return null;
    }

    private Network getNetworkWithName(String name) {
        for (Network net : networks) {
            if (name.equalsIgnoreCase(net.getNetworkName())) {
                return net;
            }
        }

        return null;
    }
}
