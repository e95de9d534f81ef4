/*
 * Keeps one pool of preloaded native ads per placement id, filled in batches by a NativeAdsManager
 * and handed out one at a time by getAd. The isLoading flag is set by loadAds and cleared by
 * either listener callback, so only one batch request runs at a time. getAd refuses ads already
 * handed out, tracked by hash code, and starts a reload when the pool is low. restoreAd makes an
 * ad available again. clearExpiredAds throws away the whole pool once the last batch is over an
 * hour old.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.util.SparseArray;

import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdBase;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;

public class FacebookAdFactory implements com.facebook.ads.NativeAdsManager.Listener,
    IAdFactory<com.facebook.ads.NativeAd> {

  private static final String TAG = FacebookAdFactory.class.getSimpleName();

  private static final int BATCH_COUNT = 6;

  private static final int LOWER_BOUND_TO_LOAD_ADS = 3;

  com.facebook.ads.NativeAdsManager adsManager;
  private ArrayList<com.facebook.ads.NativeAd> loadedAds;

  private long lastBatchTime;
  private boolean isLoading;

  private HashSet<Integer> usedAds = new HashSet<>();

  private static SparseArray<FacebookAdFactory> instances;

  private FacebookAdFactory(Context context, String placementId) {
    super();
    // Holding the application context keeps the cached factory from pinning the caller's activity.
    this.adsManager = new com.facebook.ads.NativeAdsManager(context.getApplicationContext(), placementId, BATCH_COUNT);
    this.adsManager.setListener(this);
    this.loadedAds = new ArrayList<>();
  }

  public static FacebookAdFactory getInstance(Context context, String placementId) {
    if (instances == null) {
      instances = new SparseArray<>();
    }
    // Factories are keyed by the hash code of the placement string, so two ids with equal hashes
    // share one factory.
    int key = placementId.hashCode();
    FacebookAdFactory instance = instances.get(key);
    if (instance == null) {
      instance = new FacebookAdFactory(context, placementId);
      instances.put(key, instance);
    }
    return instance;
  }

  @Override
  public void onAdsLoaded() {
    isLoading = false;
    LogUtils.LOG_MONETIZATION(TAG, "Loaded %d ads", adsManager.getUniqueNativeAdCount());
    lastBatchTime = System.currentTimeMillis();
    // Pulls as many ads as the manager reports unique and appends them after any still waiting in
    // the pool.
    for (int i = 0; i < adsManager.getUniqueNativeAdCount(); i++) {
      final com.facebook.ads.NativeAd ad = adsManager.nextNativeAd();
      loadedAds.add(ad);
    }
  }

  @Override
  public void onAdError(AdError adError) {
    isLoading = false;
    LogUtils.LOG_MONETIZATION(TAG, "Failed to load ads");
  }

  @Override
  public void loadAds() {
    if (!isLoading) {
      LogUtils.LOG_MONETIZATION(TAG, "Starting to load ads");
      isLoading = true;
      if(ImageLoader.canDisplayLargeImages()) {
        this.adsManager.loadAds(NativeAdBase.MediaCacheFlag.ALL);
      } else {
        this.adsManager.loadAds();
      }
    }
  }

  @Override
  public com.facebook.ads.NativeAd getAd() {
    if (hasAds()) {
      //pop an ad from the queue
      final com.facebook.ads.NativeAd ad = loadedAds.remove(0);
      // An ad that fails these checks has already been removed from the pool and is dropped. The
      // call then returns null, without trying the next ad.
      if (ad != null && ad.isAdLoaded() && !usedAds.contains(ad.hashCode())) {
        LogUtils.LOG_MONETIZATION(TAG, "Returned an ad");
        usedAds.add(ad.hashCode());
        return ad;
      }
    }
    //load some more
    if (loadedAds.size() <= LOWER_BOUND_TO_LOAD_ADS) {
      loadAds();
    }
    LogUtils.LOG_MONETIZATION(TAG, "No ad to return");
    return null;
  }

  @Override
  public void restoreAd(com.facebook.ads.NativeAd ad) {
    if (ad != null) {
      LogUtils.LOG_MONETIZATION(TAG, "Restored ad");
      usedAds.remove(ad.hashCode());
      loadedAds.add(ad);
    }
  }

  public void clearExpiredAds() {
    long lastBatchTime = this.lastBatchTime;
    // A lastBatchTime of zero means no batch has loaded yet, so nothing expires before the first
    // onAdsLoaded.
    if (lastBatchTime > 0 && DateTimeUtil.minsSince(lastBatchTime) > 60.0) {
      LogUtils.LOG_MONETIZATION(TAG, "Facebook ad factory removing expired ads");
      loadedAds.clear();
      loadAds();
    }
  }

  @Override
  public boolean hasAds() {
    return !loadedAds.isEmpty();
  }
}
