/*
 * Wraps one native ad request. Each constructor picks a loader: the context-only form uses a DFP
 * loader, and the others use an NFA loader tied to a NativeAdsManager and optionally a Network.
 * loadAd hands that loader the inner AdListener, whose callbacks set isLoaded, loadTime and
 * recyclable and then notify the single NativeAdListener. Once loaded, getProvider searches the
 * loader's ad view for a NativeAdCarrier and caches its provider, which feeds getRealAd,
 * impression revenue logging and priority. Static counters sum requests, fills and impressions
 * over all instances.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.nfa.Network;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.ViewUtils;

public class NativeAd implements Comparable<NativeAd> {
    /**
     * Shared by every instance: a started loadAd, each onAdLoaded and each first recordImpression
     * add one to their counter.
     */
    public static int totalAdRequests;
    public static int totalAsFilled;
    public static int totalAdImpressions;
    protected boolean isLoaded = false;
    /**
     * Cleared by a failed load, a recorded impression or destroy; recyclable() also requires the
     * ad to be no more than an hour old.
     */
    protected boolean recyclable = true;
    protected boolean impressionRecorded;
    protected boolean isLoading = false;
    protected long loadTime;
    private NativeAdCarrier.RealAdViewProvider provider;
    private NativeAdListener listener;
    protected AdListener adListener = new AdListener() {
        @Override
        public void onAdFailedToLoad(LoadAdError errorCode) {
            // A failed ad is never reused. The listener still receives onAdLoaded, so it must
            // check isLoaded() to tell failure from success.
            recyclable = false;
            notifyListener();
            if (getNetwork() != null)
                getNetwork().getNetworkName();
        }

        @Override
        public void onAdLoaded() {
            isLoaded = true;
            // Starts the 60-minute lifetime that isExpired checks.
            loadTime = System.currentTimeMillis();
            notifyListener();
            totalAsFilled++;
            if (getNetwork() != null)
                getNetwork().getNetworkName();
        }
    };
    private int type;
    private NativeAdLoader nativeLoader;
    private int layoutMode;
    protected int priority;

    public NativeAd(Context ctx) {
        nativeLoader = new NativeDFPLoader(ctx);
        // -1 leaves the layout choice to the provider's automatic mode, see
        // RealAdViewProvider.getListMode.
        layoutMode = -1;
    }

    public NativeAd(Context ctx, NativeAdsManager adsManager)
    {
        nativeLoader = new NativeNFALoader(ctx, adsManager);
        this.layoutMode = -1;
    }

    public NativeAd(Context ctx, NativeAdsManager adsManager, Network network)
    {
        nativeLoader = new NativeNFALoader(ctx, adsManager, network);
        this.layoutMode = -1;
    }

    public void setAdType(int adType) {
        nativeLoader.setAdType(adType);
        this.type = adType;
    }

    public void loadAd() {
        // While isLoading is set, repeat calls are ignored, so totalAdRequests counts one per
        // started load.
        if (!isLoading) {
            isLoading = true;
            nativeLoader.loadAd(adListener);
            totalAdRequests++;
        }
    }

    public void loadAd(int selectedLevel) {
        // The cap applies only to NFA loaders; a DFP-backed ad ignores selectedLevel and loads as
        // usual.
        if (nativeLoader instanceof NativeNFALoader)
            ((NativeNFALoader) nativeLoader).setMaxNetworkPriority(selectedLevel);
        loadAd();
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    public boolean recyclable() {
        return recyclable && !isExpired();
    }

    public boolean isExpired() {///expire after 60 minutes
        // loadTime stays 0 until onAdLoaded, so an ad that never loaded is never expired. Example:
        // loaded 61 minutes ago gives 61 > 60, and recyclable() turns false.
        if (loadTime > 0) {
            double minutesPassed = DateTimeUtil.minsSince(loadTime);
            return minutesPassed > 60;
        }
        return false; //Not loaded
    }

    public void recordImpression(int position) {
        // Runs once per ad, and later calls change nothing. Clearing recyclable keeps the ad from
        // being shown again in the list.
        if (!impressionRecorded) {
            impressionRecorded = true;
            recyclable = false; //this has been impressed once.... Don't show again on the list ui.
            nativeLoader.recordManualImpression();
            totalAdImpressions++;
            // The fixed revenue string is logged only when a carrier provider was found for this
            // ad.
            if (getProvider() != null) {
                AnalyticsManager.logRevenue("Ad impression", "0.003");
            }
        }
    }

    public Network getNetwork() {
        if (nativeLoader instanceof NativeNFALoader) {
            return ((NativeNFALoader) nativeLoader).getNetwork();
        } else {
            return null;
        }
    }

    public String getNetworkName() {
        if (getNetwork() != null) {
            return getNetwork().getNetworkName();
        }

        return "Unknown";
    }

    public int getType() {
        return type;
    }

    /**
     * DFP-backed ads return an empty string, which makes
     * NativeAdItem.reportImpressionOpportunityEvent skip them.
     */
    public String getTypeAsString() {
        if (nativeLoader instanceof NativeNFALoader)
            return ConfigFetcher.adTypeToString(this.type);
        else {
            return "";
        }
    }

    public int getLayoutMode() {
        return layoutMode;
    }

    public void setLayoutMode(int layoutMode) {
        this.layoutMode = layoutMode;
    }


    public Object getRealAd() {
        if (getProvider() != null) {
            return getProvider().getRealNativeAd();
        } else {
            return null;
        }
    }

    public void setAdView(NativeAdCarrier adView) {
        nativeLoader.setAdView(adView);
    }

    public void setNetwork(Network network) {
        if (nativeLoader instanceof NativeNFALoader)
            ((NativeNFALoader) nativeLoader).setNetwork(network);
    }

    public NativeAdListener getListener() {
        return listener;
    }

    public void setListener(NativeAdListener listener) {
        this.listener = listener;
    }

    /**
     * Called after both a successful and a failed load.
     */
    protected void notifyListener() {
        if (listener != null)
            listener.onAdLoaded(NativeAd.this);
    }

    @Override
    public int compareTo(NativeAd n2) {
        // Priorities are refreshed first because setNetwork can change the network. Example:
        // priorities 2 and 5 give -3, so the lower number sorts first. Ads without a network get
        // Integer.MAX_VALUE, which places them after ads with non-negative priority.
        updatePriority();
        n2.updatePriority();
        return this.priority - n2.priority;
    }

    public NativeAdCarrier.RealAdViewProvider getProvider() {
        // The lookup runs only while no provider is cached and the ad is loaded. Until a carrier
        // with a provider is found, null is returned and the search repeats on the next call; once
        // found, the provider is kept and the priority is refreshed.
        if (provider == null && isLoaded) {    //ad might be loaded now. check and save unless its confirmed not loaded
            NativeAdCarrier carrier = ViewUtils.firstChildOfType(nativeLoader.getAdView(), NativeAdCarrier.class);
            if (carrier != null && (provider = carrier.getRealAdProvider()) != null) {
                updatePriority();
            }
        }

        return provider;
    }

    private void updatePriority() {
        if (getNetwork() != null)
            priority = getNetwork().getPriority();
        else
            priority = Integer.MAX_VALUE;
    }

    public void destroy() {
        // Besides releasing the loader, this clears isLoaded and recyclable and drops the
        // listener, so notifyListener reaches no one.
        nativeLoader.destroy();
        this.isLoaded = false;
        this.recyclable = false;
        this.listener = null;
    }

    public void recycle(NativeAdsManager nativeAdsManager) {
        nativeAdsManager.recycle(this);
    }

    public boolean hasReachedNetworkCapLimit() {
        return nativeLoader.hasReachedNetworkCapLimit();
    }

    public View getAdView() {
        return nativeLoader.getAdView();
    }

    public boolean isImpressionRecorded() {
        return impressionRecorded;
    }

    @Override
    public String toString() {
        return "NativeAd{" +
                "priority=" + priority +
                ", provider=" + provider +
                ", type=" + ConfigFetcher.adTypeToString(type) +
                '}';
    }

    public interface NativeAdListener {
        void onAdLoaded(NativeAd ad);
    }
}
