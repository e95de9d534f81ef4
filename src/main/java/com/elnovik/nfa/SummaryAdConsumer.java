/*
 * Keeps the ad slots shown between summary content items and fills them with native ads. fillAds
 * strips old ad items from the caller's list, counts the content, resizes the slots, merges them
 * into the list, then asks the manager for ads when a slot is empty and the consumer is visible.
 * The manager delivers ads through consume. improveAd swaps an ad with no recorded impression for
 * one whose network has a lower priority number. Slot spacing follows the list mode read by
 * getFrequency.
 */
package com.elnovik.nfa;

import android.content.Context;

import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.ListMergeUtil;
import com.elnovik.viewadapters.v2.ads.AdAdapter;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Fills multiple ad slots on summary mode
 */
public class SummaryAdConsumer implements AdConsumer {

    private static final String TAG = "SummaryAdConsumer";

    private final Context context;

    private final NativeAdsManager adsManager;

    private final int perspective;

    /**
     * Slots in position order; a slot is recycled before it is removed.
     */
    private final ArrayList<NativeAdItem> ads;

    /**
     * Set by setVisible; fillAds asks for ads only while it is true.
     */
    private boolean isVisible;

    private AdAdapter adapter;

    /**
     * The first ad follows 3 content items and the second follows 9; after that, one ad appears
     * every frequency items.
     */
    public static final int firstAdPosition = 3;
    public static final int startFrom = 9;
    public static final int frequencyNativeAds = 7;
    public static final int frequencyNativeAdsCollapsed = 10;

    public SummaryAdConsumer(Context context, NativeAdsManager adsManager, int perspective) {
        this.context = context;
        this.perspective = perspective;
        this.ads = new ArrayList<>(16);
        this.adsManager = adsManager;
    }


    @Override
    public void consume(List<NativeAd> nativeAds) {
        int cIdx = 0;
        for (int idx = 0; idx < ads.size() && cIdx < nativeAds.size(); idx++) {
            if (ads.get(idx).getAssignedAd() != null) continue;

            NativeAd ad = nativeAds.get(cIdx);
            ads.get(idx).assignAd(ad);

            String network = ad.getNetwork() != null ? ad.getNetwork().getNetworkName() : "";
            cIdx++;

            LogUtils.LOGI(NativeAdsManager.TAG, String.format("%s consumed ad #%d  at position %d %s", getTag(), idx, ads.get(idx).getPosition(), network));
            adapter.onAdConsumed(ads.get(idx));
        }
    }

    @Override
    public void recycleAds() {
        for (int idx = 0; idx < ads.size(); idx++) {
            NativeAdItem nativeAdItem = ads.get(idx);
            if (nativeAdItem.getAssignedAd() != null && nativeAdItem.getAssignedAd().recyclable()) {
                nativeAdItem.recycle();
            }
        }
    }

    /**
     * Recycles before clearing, so every recyclable assigned ad gets recycled before its slot is
     * dropped.
     */
    public void clearAds() {
        recycleAds();
        ads.clear();
    }

    @Override
    public int missingAdsCount() {
        return ads.size() - countFilledAds();
    }

    private int countFilledAds() {
        int count = 0;
        for (int idx = 0; idx < ads.size(); idx++) {
            if (ads.get(idx).getAssignedAd() != null) count++;
        }

        return count;
    }

    @Override

    public List<NativeAdItem> getAds() {
        return ads;
    }

    @Override
    public void onDestroy() {
        clearAds();
    }

    @Override
    public boolean improveAd(NativeAd nativeAd) {
        if (ads.isEmpty()) return false;

        for (NativeAdItem ad : ads) {
            if (ad.getAssignedAd() == null) continue;

            NativeAd assignedAd = ad.getAssignedAd();

            if (assignedAd.isLoaded()
                    && !assignedAd.isImpressionRecorded()
                    && assignedAd.getNetwork() != null
                    && assignedAd.getNetwork().getPriority() > nativeAd.getNetwork().getPriority()) {
                String network = assignedAd.getNetwork().getNetworkName();
                LogUtils.LOGI(LogUtils.TAG_MONETIZATION, String.format("Improving ad at position %d from %s to %s"
                        , ad.getPosition()
                        , network
                        , nativeAd.getNetwork().getNetworkName()));

                ad.assignAd(nativeAd);
                assignedAd.destroy();

                return true;
            }
        }

        return false;
    }

    @Override
    public int canImproveAd(int priority) {
        if (ads.isEmpty()) return -1;

        for (NativeAdItem ad : ads) {
            if (ad.getAssignedAd() == null) continue;
            if (ad.getAssignedAd().isLoaded()
                    && !ad.getAssignedAd().isImpressionRecorded()
                    && ad.getAssignedAd().getNetwork() != null
                    && ad.getAssignedAd().getNetwork() != null
                    && ad.getAssignedAd().getNetwork().getPriority() > priority) {

                String network = ad.getAssignedAd().getNetwork().getNetworkName();

                LogUtils.LOG_MONETIZATION(TAG, "Found ad to improve! - %s (from %d to %d) "
                        , network
                        , ad.getAssignedAd().getNetwork().getPriority()
                        , priority);

                return ad.getAssignedAd().getNetwork().getPriority();
            }
        }

        return -1;
    }

    /**
     * Up to 3 content items give 0 ads and 4 to 8 give 1. From 9 items on, the count adds one more
     * ad plus one for each (frequency - 1) items past the ninth. Example with frequency 7 and 20
     * items: 1 + (20 - 9) / 6 + 1 = 3.
     */
    private int getTotalAds(int contentViews) {
        if (contentViews <= 0) return 0;

        if (contentViews <= firstAdPosition) return 0;

        int ads = 1;

        if (contentViews >= startFrom) {
            int rem = contentViews - startFrom;
            ads += rem / (getFrequency() - 1) + 1;
        }

        return ads;
    }

    @Override
    public boolean isActive() {
        return isVisible;
    }

    public void setVisible(boolean isVisible) {
        this.isVisible = isVisible;
        LogUtils.LOGI(LogUtils.TAG_MONETIZATION, getTag() + " " + isVisible);
    }

    public void fillAds(List<Object> items) {
        //first clean any existing ad slots since we will calculate them below
        Iterator<Object> iter = items.iterator();
        int contentViews = 0;
        while (iter.hasNext()) {
            Object item = iter.next();
            if (item instanceof NativeAdItem) {
                iter.remove();
            } else {
                contentViews++;
            }
        }

        int n = getTotalAds(contentViews);
        adjustAdsSize(n);

        // The returned positions are only logged here.
        List<Integer> adPositions = ListMergeUtil.mergeWithFrequency(items, ads, firstAdPosition, startFrom, getFrequency());

        LogUtils.LOGI(LogUtils.TAG_MONETIZATION, Arrays.toString(adPositions.toArray()));

        if(missingAdsCount() > 0 && isActive()) {
            adsManager.fillConsumer(this);
        }
    }

    /**
     * Grows by appending slots at computed positions, or shrinks from the tail and recycles each
     * removed slot. With frequency 7, slots 0, 1 and 2 get positions 4, 10 and 17. Existing slots
     * keep the position they were created with, even if the list mode changes.
     */
    private void adjustAdsSize(int n) {
        if (ads.size() < n) {
            for (int i = ads.size(); i < n; i++) {
                int position;
                if (i == 0) {
                    position = firstAdPosition + 1;
                } else {
                    position = startFrom + 1 + (i - 1) * getFrequency();
                }
                NativeAdItem nativeAdItem = new NativeAdItem(adsManager, position, 0);
                ads.add(nativeAdItem);
            }
        } else if (ads.size() > n) {
            ListIterator<NativeAdItem> iter = ads.listIterator(ads.size());
            while (iter.hasPrevious() && ads.size() > n) {
                iter.previous().recycle();
                iter.remove();
            }
        }
    }

    @Override
    public String getTag() {
        return String.format("Summary - %d", perspective);
    }

    private int getFrequency() {
        // List mode 1 spaces ads every 10 items; any other mode spaces them every 7.
        return UIUtils.getListMode(context) == 1 ? frequencyNativeAdsCollapsed : frequencyNativeAds;
    }

    /**
     * Recycles the assigned ads but keeps the slots, so a later fill can use them again.
     */
    public void onPause() {
        recycleAds();
    }

    public void setAdapter(AdAdapter adapter) {
        this.adapter = adapter;
    }
}
