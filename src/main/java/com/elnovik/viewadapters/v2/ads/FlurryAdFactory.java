/*
 * Keeps one pool of ready native ads per placement id. Each ad is fetched on its own and tracked
 * in loadingAds until its listener callback fires. loadAds tops up the requests in flight to
 * loadCount, getAd takes the oldest ready ad and refills when the pool empties, and restoreAd puts
 * an ad back. onFetched moves an ad from loading to ready. onError drops the ad and can lower
 * loadCount, so repeated failures lead to smaller later rounds.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.util.SparseArray;

import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdNative;
import com.flurry.android.ads.FlurryAdNativeListener;
import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;

public class FlurryAdFactory implements FlurryAdNativeListener, IAdFactory<FlurryAdNative> {
  private static final String TAG = FlurryAdFactory.class.getSimpleName();

  private static final int MAX_CAPACITY = 4;

  private final Context context;
  private final String placementId;
  private int loadCount;

  private ArrayList<FlurryAdNative> ads;
  private ArrayList<FlurryAdNative> loadingAds;

  private static SparseArray<FlurryAdFactory> instances;

  private FlurryAdFactory(Context context, String placementId) {
    super();
    this.loadCount = MAX_CAPACITY;
    this.context =  context.getApplicationContext();
    this.placementId = placementId;
    this.ads = new ArrayList<>();
    this.loadingAds = new ArrayList<>();
  }

  public static FlurryAdFactory getInstance(Context context, String placementId) {
    if (instances == null) {
      instances = new SparseArray<>();
    }
    // Keying by the placement string's hash code means ids with equal hashes share one factory.
    int key = placementId.hashCode();
    FlurryAdFactory instance = instances.get(key);
    if (instance == null) {
      LogUtils.LOG_MONETIZATION(TAG, String.format("Creating FlurryAdFactory for placement %s", placementId));
      instance = new FlurryAdFactory(context, placementId);
      instances.put(key, instance);
    }
    return instance;
  }

  @Override
  public boolean hasAds() {
    return !ads.isEmpty();
  }

  @Override
  public void loadAds() {
    // Only the gap between the target and the requests in flight is fetched. For example,
    // loadCount 4 with one pending starts 3 new fetches, and zero or less starts none.
    int count = loadCount - loadingAds.size();
    // The ready-ads test only chooses the log message; the loop below still starts fetches when
    // ready ads exist.
    if (count > 0 && ads.isEmpty()) {
      LogUtils.LOG_MONETIZATION(TAG, String.format("FlurryAdFactory loading %d ads", count));
    } else {
      LogUtils.LOG_MONETIZATION(TAG, "Skipping loadAds()");
    }
    for (int i = 0; i < count; i++) {
      FlurryAdNative nativeAd = new FlurryAdNative(context, placementId);
      nativeAd.setListener(this);
      nativeAd.fetchAd();
      loadingAds.add(nativeAd);
    }
  }

  @Override
  public FlurryAdNative getAd() {
    FlurryAdNative ad = ads.isEmpty() ? null : ads.remove(0);
    // An expired ad is discarded, not returned to the pool, and the call returns null without
    // trying the next ad.
    if (ad != null && ad.isExpired()) {
      ad = null;
    }
    // Refills whenever the pool is left empty, whether or not this call returned an ad.
    if (ads.isEmpty()) {
      loadAds();
    }
    if (ad != null) {
      LogUtils.LOG_MONETIZATION(TAG, String.format("FlurryAdFactory - getAd() returning %s", ad.toString()));
    }
    return ad;
  }

  @Override
  public void restoreAd(FlurryAdNative ad) {
    if (ad != null) {
      LogUtils.LOG_MONETIZATION(TAG, "FlurryAdFactory restored ad " + ad.toString());
      // Restored ads go to the end, so they are handed out after ads that were already waiting.
      ads.add(ad);
    }
  }

  ///////////////////////
  // FlurryAdNativeListener interface
  //////////////////////
  @Override
  public void onShowFullscreen(FlurryAdNative flurryAdNative) {
    //no-op
  }

  @Override
  public void onCloseFullscreen(FlurryAdNative flurryAdNative) {
    //no-op
  }

  @Override
  public void onAppExit(FlurryAdNative flurryAdNative) {
    //no-op
  }

  @Override
  public void onClicked(FlurryAdNative flurryAdNative) {
    //no-op
  }

  @Override
  public void onImpressionLogged(FlurryAdNative flurryAdNative) {
    //no-op
  }

  @Override
  public void onExpanded(FlurryAdNative flurryAdNative) {
    //no-op
  }

  @Override
  public void onCollapsed(FlurryAdNative flurryAdNative) {
    //no-op
  }

  @Override
  public void onFetched(FlurryAdNative flurryAdNative) {
    // Fetched ads join the ready pool in the order their callbacks arrive, which can differ from
    // the order of the requests.
    loadingAds.remove(flurryAdNative);
    ads.add(flurryAdNative);
    LogUtils.LOG_MONETIZATION(TAG, String.format("FlurryAdFactory - ad %s loaded, current ads size: %d",
        flurryAdNative.toString(), ads.size()));
  }

  @Override
  public void onError(FlurryAdNative flurryAdNative, FlurryAdErrorType flurryAdErrorType, int i) {
    LogUtils.LOG_MONETIZATION(TAG, "FlurryAdFactory failed to load ad");
    loadingAds.remove(flurryAdNative);
    if (flurryAdNative != null) {
      flurryAdNative.destroy();
    }
    // These checks run after the failed ad is removed, so the count drops only when no request is
    // pending and nothing is ready. From 4, such failures step it to 3, 2 and 1, and it stays at
    // 1.
    if (loadingAds.isEmpty() && ads.isEmpty() && loadCount > 1) {
      loadCount--;
      LogUtils.LOG_MONETIZATION(TAG, "Reducing load count to " + loadCount);
    }
  }
}
