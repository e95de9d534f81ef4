/*
 * Keeps the native ads a NativeAdsManager hands over, the list positions they should fill and an
 * optional adapter that is told when ads arrive. fill asks the manager for ads only while the
 * consumer is visible, missingAdsCount reports how many positions still lack an ad, and recycleAds
 * returns recyclable ads through the manager. Subclasses supply the tag and ad type, and the
 * constants give the spacing of ads in the list.
 */
package com.elnovik.nfa;

import android.content.Context;

import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.ads.AdAdapterV2;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAdConsumer implements AdConsumerV2 {
    static final String TAG = BaseAdConsumer.class.getName();
    public static final int startFrom = 9;
    public static final int firstAdPosition = 3;
    public static final int frequencyNativeAds = 7;
    public static final int frequencyNativeAdsCollapsed = 10;

    private final Context context;
    boolean isVisible;
    NativeAdsManager adsManager;
    List<NativeAd> ads;
    List<Integer> positions;
    AdAdapterV2 adapter;

    public BaseAdConsumer(Context context, NativeAdsManager adManager) {
        this.context = context;
        adsManager = adManager;
        ads = new ArrayList<>();
        positions = new ArrayList<>();
    }

    @Override
    public void consume(List<NativeAd> ads) {
        // Each incoming ad takes this consumer's layout mode before it is stored; here that mode
        // is -1 unless a subclass overrides getLayoutMode.
        for (int i = 0; i < ads.size(); i++) {
            NativeAd ad = ads.get(i);
            ad.setLayoutMode(getLayoutMode());
            this.ads.add(ad);
            String adNetworkName = ad.getNetwork() != null ? ad.getNetwork().getNetworkName() : "";
            LogUtils.LOGD(LogUtils.TAG_MONETIZATION, String.format("%s consumed ad  %s", getTag(), adNetworkName));
            if (adapter != null) {
                adapter.onAdConsumed(ads);
            }
        }
    }

    public int getLayoutMode() {
        return -1;
    }

    @Override
    public void recycleAds() {
        LogUtils.LOGD(LogUtils.TAG_MONETIZATION, "recycleAds()");
        // Removing at i shifts later ads down one place, so i steps back to check the ad now at i;
        // with ads A, B and A recyclable, B moves to index 0 and is still checked.
        for (int i = 0; i < ads.size(); i++) {
            NativeAd ad = ads.get(i);
            if (ad.recyclable()) {
                ad.recycle(adsManager);
                ads.remove(i);
                i--;
            }
        }
    }

    @Override
    public int missingAdsCount() {
        int requiredAdsCount = 0;
        if (positions != null && ads != null) {
            // Positions without an ad: 3 positions and 1 ad give 2. The result is negative when
            // more ads are held than positions.
            requiredAdsCount = positions.size() - ads.size();
        }
        return requiredAdsCount;
    }

    @Override
    public void onDestroy() {
        // Null entries are skipped; the list is then emptied and the adapter dropped, so later
        // consume calls notify nobody.
        for (NativeAd ad : ads) {
            if (ad != null) {
                ad.destroy();
            }
        }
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

    public void fill() {
        // While hidden this does nothing, so the manager is asked for ads only for a visible
        // consumer.
        if (isVisible) {
            adsManager.fillConsumer(this);
        }
    }

    @Override
    public boolean improveAd(NativeAd ad) {
        return false;
    }

    @Override
    public int canImproveAd(int priority) {
        return -1;
    }

    public int getFrequency() {
        // Spacing between ads is 10 in list mode 1 and 7 in every other mode.
        int listMode = UIUtils.getListMode(context);
        // list mode 1 is the collapsed list
        return listMode == 1 ? frequencyNativeAdsCollapsed : frequencyNativeAds;
    }

    public int getStartingFrequencyIndex() {
        return startFrom;
    }

    public int getFirstIndex() {
        return firstAdPosition;
    }

    @Override
    public List<NativeAdItem> getAds() {
        return null;
    }

    @Override
    public abstract String getTag();

    @Override
    public abstract int getAdType();
}
