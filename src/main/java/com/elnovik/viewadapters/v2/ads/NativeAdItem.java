/*
 * One ad slot in a list: it holds its list position, its ad type and, once assigned, a NativeAd.
 * bindView, isLoaded and getId read through the assigned ad and its provider, while recycle and
 * reportImpressionOpportunityEvent hand work back to the NativeAdsManager and to analytics.
 */
package com.elnovik.viewadapters.v2.ads;

import android.text.TextUtils;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.grow.AnalyticsManager;
import com.elnovik.nfa.ConfigFetcher;

public class NativeAdItem implements Comparable<NativeAdItem> {
    private final NativeAdsManager manager;
    private int position;
    private NativeAd ad;
    private int adType;

    public NativeAdItem(NativeAdsManager manager, int adType) {
        this.manager = manager;
        this.adType = adType;
    }

    public NativeAdItem(NativeAdsManager manager, int position, int adType) {
        this.position = position;
        this.adType = adType;
        this.manager = manager;
    }

    public void bindView(RecyclerView.ViewHolder viewHolder, int layoutPosition) {
        if (ad != null) {
            NativeAdCarrier.RealAdViewProvider realAdViewProvider = ad.getProvider();
            // Binding needs a provider, which exists only after the ad has loaded, and view type
            // -1 is skipped. The ad's layout mode is copied first so the provider picks the
            // matching layout.
            if (realAdViewProvider != null && viewHolder.getItemViewType() != -1) {
                realAdViewProvider.setLayoutMode(ad.getLayoutMode());
                realAdViewProvider.getProviderName();
                if (viewHolder instanceof NativeAdViewHolder)
                    realAdViewProvider.onBindViewHolder(layoutPosition, (NativeAdViewHolder) viewHolder);
            }
        }
    }

    @Override
    public int compareTo(NativeAdItem another) {
        // Slots sort by ascending list position.
        return this.position - another.position;
    }

    public void assignAd(NativeAd ad) {
        this.ad = ad;
    }

    public NativeAd getAssignedAd() {
        return ad;
    }

    public void recycle() {
        // The manager receives the item while its ad is still assigned; the slot is empty
        // afterwards.
        manager.recycle(this);
        ad = null;
    }

    public boolean isLoaded() {
        if (ad != null) {
            NativeAdCarrier.RealAdViewProvider provider = ad.getProvider();
            // All three must hold: a cached provider, a loaded ad and the provider's own readiness
            // for this position.
            if (provider != null && ad.isLoaded() && provider.readyToShowAd(position)) {
                return true;
            }
        }
        return false;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean hasRecordedImpression() {
        return ad != null && ad.isImpressionRecorded();
    }

    public void reportImpressionOpportunityEvent() {
        String adType = null;
        // The assigned ad's type string comes first. An empty result, as a DFP-backed ad gives, or
        // a manager that cannot show ads skips both the event and the impression.
        if (ad != null) {
            adType = ad.getTypeAsString();
        } else {
            adType = ConfigFetcher.adTypeToString(this.adType);
        }
        if (!TextUtils.isEmpty(adType) && manager.canShowAds()) {
            AnalyticsManager.sendAdImpressionOpportunityEvent(this, adType);
            if (ad != null)
                ad.recordImpression(position);
        }
    }

    public int getAdType() {
        return adType;
    }

    public long getId() {
        // Combines type, position and network name with multiplier 31. Example: adType 2, position
        // 5 and no ad give 33, then 1028, then 31868. The arithmetic is int, so large values wrap
        // before widening to long.
        int result = 31 + adType;
        result = 31 * result + position;
        result = 31 * result + (ad == null ? 0 : ad.getNetworkName().hashCode());
        return result;
    }
}
