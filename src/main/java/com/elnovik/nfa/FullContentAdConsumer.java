/*
 * Serves native ads in collapsed layout for a full-content list, where the ad slots are the items
 * of type TYPE_AD that come after a header row. onFullContentReceived stores the items and header
 * index, getPositions turns them into adapter positions, and missingAdsCount compares those
 * positions with the ads held. Consumed ads build up in one list until they are recycled or
 * destroyed, and fill asks NativeAdsManager for more only while visible.
 */
package com.elnovik.nfa;

import static com.elnovik.utilities.LogUtils.LOG_MONETIZATION;

import com.elnovik.fullcontent.FullContentItem;
import com.elnovik.utilities.Constants;
import com.elnovik.viewadapters.v2.ads.AdAdapterV2;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FullContentAdConsumer implements AdConsumerV2 {

    private static final String TAG = FullContentAdConsumer.class.getCanonicalName();

    private NativeAdsManager adsManager;
    private boolean isVisible;

    private AdAdapterV2 adapter;

    private final ArrayList<NativeAd> ads;

    /**
     * Stays null until getPositions runs; while it is null, missingAdsCount reports 0.
     */
    private ArrayList<Integer> positions;

    private List<FullContentItem> fullContentItems;
    /**
     * Adapter index of the header; each item index is shifted past it.
     */
    private int headerIndex;

    public FullContentAdConsumer(NativeAdsManager adsManager) {
        this.adsManager = adsManager;
        ads = new ArrayList<>();
    }

    /**
     * Ads are appended, not replaced, so repeated calls add to the held list; an ad with no
     * network is logged with an empty name.
     */
    @Override
    public void consume(List<NativeAd> nativeAdsList) {
        if (nativeAdsList == null || nativeAdsList.isEmpty()) return;
        for (int i = 0; i < nativeAdsList.size(); i++) {
            NativeAd ad = nativeAdsList.get(i);
            ad.setLayoutMode(Constants.MODE_COLLAPSED);
            ads.add(ad);
            String name = ad.getNetwork() != null ? ad.getNetwork().getNetworkName() : "";
            LOG_MONETIZATION(TAG, String.format("%s consumed ad #%d  %s", getTag(), i, name));
        }
       if (adapter != null)
            adapter.onAdConsumed(nativeAdsList);
    }

    /**
     * Removes through the iterator, because calling ads.remove inside the loop would throw
     * ConcurrentModificationException.
     */
    @Override
    public void recycleAds() {
        for (Iterator<NativeAd> it = ads.iterator(); it.hasNext(); ) {
            NativeAd nativeAd = it.next();
            if (nativeAd != null && nativeAd.recyclable()) {
                nativeAd.recycle(adsManager);
                it.remove();
            }
        }
    }

    /**
     * For example, 3 positions and 1 held ad give 2; more ads than positions gives a negative
     * count.
     */
    @Override
    public int missingAdsCount() {
        return positions == null ? 0 : positions.size() - ads.size();
    }

    @Override
    public int getAdType() {
        return ConfigFetcher.FULL_CONTENT;
    }

    /**
     * Destroys every held ad and empties the list, so the consumer holds no ads afterwards.
     */
    @Override
    public void onDestroy() {
        for (NativeAd ad : ads)
            if (ad != null)
                ad.destroy();
        ads.clear();
        adapter = null;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    @Override
    public boolean isActive() {
        return isVisible;
    }

    /**
     * The view model lists are not used. For example, with headerIndex 2 and ads at items 0 and 3
     * the positions are 3 and 6. Before onFullContentReceived the result is empty.
     */
    @Override
    public List<Integer> getPositions(List<RecyclerViewModel> viewModels, List<RecyclerViewModel> adsModels) {
        ArrayList<Integer> pos = new ArrayList<>();
        if (fullContentItems != null) {
            for (int i = 0; i < fullContentItems.size(); i++) {
                if (fullContentItems.get(i).getType() == FullContentItem.TYPE_AD)
                    pos.add(headerIndex + 1 + i);
            }
        }
        positions = pos;
        return positions;
    }

    /**
     * Returns the live internal list, so callers see later consume, recycle and destroy changes.
     */
    @Override
    public List<NativeAd> getNativeAds() {
        return ads;
    }

    @Override
    public NativeAdsManager getAdManager() {
        return adsManager;
    }

    @Override
    public void setAdapter(AdAdapterV2 adapter) {
        this.adapter = adapter;
    }

    @Override
    public List<NativeAdItem> getAds() {
        return null;
    }

    /**
     * Has no effect; only setVisible changes isVisible.
     */
    @Override
    public void setActive(boolean isActive) {
    }

    @Override
    public boolean improveAd(NativeAd newAd) {
        return false;
    }

    @Override
    public int canImproveAd(int position) {
        return -1;
    }

    @Override
    public String getTag() {
        return "FullContent";
    }

    @Override
    public void fill() {
        if (isVisible)
            adsManager.fillConsumer(this);
    }

    /**
     * Should run before getPositions, which reads these values and returns nothing while items is
     * null.
     */
    public void onFullContentReceived(int index, List<FullContentItem> items) {
        this.fullContentItems = items;
        this.headerIndex = index;
    }

}
