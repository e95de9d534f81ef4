/*
 * Holds at most one native ad in expanded layout, placed just after the first view model that
 * matches one of the target classes. The ad arrives through consume from NativeAdsManager, which
 * fill asks for only while the consumer is visible. The adapter, once set, is told about each
 * consumed batch.
 */
package com.elnovik.nfa;

import static com.elnovik.utilities.LogUtils.LOGI;
import static com.elnovik.utilities.LogUtils.LOG_MONETIZATION;
import static com.elnovik.utilities.LogUtils.TAG_MONETIZATION;

import com.elnovik.utilities.AdapterUtils;
import com.elnovik.utilities.Constants;
import com.elnovik.viewadapters.v2.ads.AdAdapterV2;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DetailedAdConsumerV2 implements AdConsumerV2 {

    private static final String TAG = DetailedAdConsumerV2.class.getCanonicalName();

    private boolean isVisible;

    private AdAdapterV2 adapter;

    /**
     * Checked in the given order; the first class found in the models decides the position.
     */
    private final Class[] targetClasses;

    private NativeAd ad;

    private NativeAdsManager adsManager;

    /**
     * Reused buffer that getNativeAds rebuilds on each call.
     */
    private final ArrayList<NativeAd> ads;

    public DetailedAdConsumerV2(NativeAdsManager adsManager, Class... classes) {
        this.adsManager = adsManager;
        this.targetClasses = classes;
        ads = new ArrayList<>();
    }

    /**
     * Only the first ad of the list is kept, replacing any previous ad without recycling it; the
     * adapter still gets the whole list.
     */
    @Override
    public void consume(List<NativeAd> nativeAds) {
        if (nativeAds == null || nativeAds.isEmpty())
            return;
        this.ad = nativeAds.get(0);

        if (this.ad != null) {
            ad.setLayoutMode(Constants.MODE_EXPANDED);
            LOG_MONETIZATION(TAG, "Consumed ad");
            if (adapter != null) {
                adapter.onAdConsumed(nativeAds);
            }
        }
    }

    /**
     * A non-recyclable ad is kept, so missingAdsCount still counts it.
     */
    @Override
    public void recycleAds() {
        LOGI(TAG_MONETIZATION, "recycleAds()");
        if (ad != null && ad.recyclable()) {
            ad.recycle(adsManager);
            ad = null;
        }
    }

    /**
     * Returns 1 when there is no ad or it has not loaded yet, otherwise 0.
     */
    @Override
    public int missingAdsCount() {
        if (ad == null) {
            return 1;
        }
        return ad.isLoaded() ? 0 : 1;
    }

    public NativeAd getAd() {
        return ad;
    }

    /**
     * The ad reference stays set after destroy; only the adapter is cleared.
     */
    @Override
    public void onDestroy() {
        if (ad != null)
            ad.destroy();
        adapter = null;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    /**
     * For example, a target model found at index 3 gives [4]. The list from Arrays.asList has a
     * fixed size, and when no class matches the result is an empty ArrayList.
     */
    @Override
    public List<Integer> getPositions(List<RecyclerViewModel> viewModels, List<RecyclerViewModel> adsModels) {
        if (targetClasses != null && targetClasses.length > 0) {
            for (Class targetClass : targetClasses) {
                int index = AdapterUtils.indexOfClass(viewModels, targetClass, 0);
                if (index >= 0) {
                    return Arrays.asList(index + 1);
                }
            }
        }
        return new ArrayList<>();
    }

    /**
     * Returns the same internal list every time, so a caller's copy is cleared and refilled by the
     * next call.
     */
    @Override
    public List<NativeAd> getNativeAds() {
        ads.clear();
        if (ad != null)
            ads.add(ad);
        return ads;
    }

    @Override
    public NativeAdsManager getAdManager() {
        return adsManager;
    }

    @Override
    public List<NativeAdItem> getAds() {
        return null;
    }

    /**
     * Sets the same flag as setVisible, so it also controls whether fill requests ads.
     */
    @Override
    public void setActive(boolean isActive) {
        isVisible = isActive;
    }

    @Override
    public boolean improveAd(NativeAd newAd) {
        return false;
    }

    @Override
    public int canImproveAd(int position) {
        return -1;
    }

    public boolean isLoaded() {
        return ad != null && ad.isLoaded();
    }

    @Override
    public void setAdapter(AdAdapterV2 adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getAdType() {
        return ConfigFetcher.ITEM_VIEW;
    }

    @Override
    public String getTag() {
        return "DetailedView";
    }

    /**
     * While the consumer is not visible, nothing is requested.
     */
    @Override
    public void fill() {
        if (isVisible)
            adsManager.fillConsumer(this);
    }
}
