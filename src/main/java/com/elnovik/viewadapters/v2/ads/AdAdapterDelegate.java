/*
 * Places native ad rows into an adapter's model list and attaches ads to them. fillAds rebuilds
 * the list in several steps. It strips the existing ad rows of the host's ad type and asks the
 * host for target positions. It then reinserts those rows first and creates new NativeAdItem rows
 * for the rest. The result goes through setModels. onAdConsumed later gives newly arrived ads to
 * rows that have none, and notifies the shared adapter of each index it changed.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;

import com.elnovik.nfa.AdConsumerV2;
import com.elnovik.utilities.LogUtils;
import com.elnovik.viewadapters.v2.AdsAdapter;
import com.elnovik.viewadapters.v2.recyclermodels.NativeAdModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdAdapterDelegate {
  private AdsAdapter adapter;
  
  public AdAdapterDelegate(AdsAdapter adapter) {
    this.adapter = adapter;
  }
  
  /**
   * Gives each ad to the first unassigned row of the same type, in list order, so an ad changes at
   * most one reported row. Ads left over after the free rows run out stay unused. Only rows of the
   * first ad's type are scanned, so in a mixed batch only ads of that type can be placed.
   */
  public List<Integer> onAdConsumed(List<NativeAd> nativeAds, List<RecyclerViewModel> models) {
    //check if we have some ads to assign 
    List<Integer> modifiedPositions = new ArrayList<>();
    if(nativeAds == null || nativeAds.isEmpty()) {
      LogUtils.LOG_MONETIZATION("AdsAdapter", "onAdConsumed with empty ads");
      return modifiedPositions;
    }
    List<RecyclerViewModel> adModels = getAdModels(nativeAds.get(0).getType(), models);
    for(NativeAd ad : nativeAds) {
      boolean assigned = false;
      for(RecyclerViewModel adModel : adModels) {
        if(!assigned && adModel.getModel() instanceof NativeAdItem) {
          NativeAdItem item = (NativeAdItem)adModel.getModel();
          if(item.getAssignedAd() == null && item.getAdType() == ad.getType()) {
            item.assignAd(ad);
            int index = models.indexOf(adModel);
            if(index != -1) {
              modifiedPositions.add(index);
              adapter.notifyItemChanged(index);
              assigned = true;
            }
          }
        }
      }
    }
    LogUtils.LOG_MONETIZATION("AdsAdapter", String.format("Consumed at positions %s", Arrays.toString(modifiedPositions.toArray())));
    return modifiedPositions;
  }
  
  public ArrayList<RecyclerViewModel> getAdModels(int adType, List<RecyclerViewModel> models) {
    ArrayList<RecyclerViewModel> adModels = new ArrayList<>();
    for(RecyclerViewModel model : models) {
      if(model.getModel() instanceof NativeAdItem) {
        NativeAdItem adItem = (NativeAdItem)model.getModel();
        if(adItem.getAdType() == adType) {
          adModels.add(model);
        }
      }
    }
    return adModels;
  }
  
  /**
   * Collects ad rows of any type whose item reports isLoaded() as false, checking for a null item
   * before the call.
   */
  public ArrayList<RecyclerViewModel> getEmptyAdModels(List<RecyclerViewModel> models) {
    ArrayList<RecyclerViewModel> adModels = new ArrayList<>();
    for(RecyclerViewModel model : models) {
      if(model.getModel() instanceof NativeAdItem) {
        NativeAdItem adItem = (NativeAdItem)model.getModel();
        if(adItem != null && !adItem.isLoaded()) {
          adModels.add(model);
        }
      }
    }
    return adModels;
  }

  public void fillAds(Context context, AdConsumerV2 hostItem, final List<RecyclerViewModel> localModels) {
    System.currentTimeMillis();
    // Works on a copy, so the caller's list stays unchanged until setModels installs the rebuilt
    // one.
    List<RecyclerViewModel> newModels = new ArrayList<>(localModels);
    List<RecyclerViewModel> models = getAdModels(hostItem.getAdType(),newModels);
    int adIndex = 0;
    List<NativeAd> ads = hostItem.getNativeAds();
    for (RecyclerViewModel adModel : models) {
      // Taking the current ad rows out first means the host computes positions against the
      // content-only list, and the removed rows are reused in order.
      newModels.remove(newModels.indexOf(adModel));
    }
    List<Integer> positions = new ArrayList<>(hostItem.getPositions(newModels, models));
    LogUtils.LOG_MONETIZATION("AdsAdapter", String.format("Filling ads in positions %s",
        Arrays.toString(positions.toArray())));
    // Positions are used front to back, and each insert shifts the rows after it. For example,
    // with positions [2, 5] and six content rows, the first ad lands at index 2 (seven rows), then
    // the next at index 5.
    while (!positions.isEmpty()) {
      int position = positions.get(0);
      if (!models.isEmpty()) {
        //We have some existing ad models to re-use
        RecyclerViewModel adModel = models.get(0);
        // A position past the end is only logged and skipped, but the position and the reused row
        // are still consumed, so the loop always shrinks and ends.
        if(position <= newModels.size()) {
          newModels.add(position, adModel);
        } else {
          LogUtils.LOG_MONETIZATION("AdsAdapter","Wrong ad position");
        }
        positions.remove(0);
        models.remove(adModel);
        NativeAdItem adItem = (NativeAdItem) adModel.getModel();
        NativeAd assignedAd = adItem.getAssignedAd();
        if (assignedAd != null) {
          ads.remove(assignedAd); //already in use, keep it out of the pool for new items
        }
      } else {
        NativeAdItem model = new NativeAdItem(hostItem.getAdManager(), position,
            hostItem.getAdType());
        NativeAdModel nativeAdModel = new NativeAdModel(context, model);
        // New rows draw from the host's pool in order. adIndex advances even when an entry is null
        // or not loaded, so such an entry is passed over, not retried. Rows created after the pool
        // runs out stay empty until onAdConsumed fills them.
        if (adIndex < ads.size()) {
          NativeAd ad = ads.get(adIndex);
          if (ad != null && ad.isLoaded()) {
            model.assignAd(ad);
          }
          adIndex++;
        }
        if(position <= newModels.size()) {
          newModels.add(position, nativeAdModel);
        } else {
          LogUtils.LOG_MONETIZATION("AdsAdapter", "Wrong ad position");
        }
        positions.remove(0);
      }
    }
    // hostItem.fill() runs only after the rebuilt list has been handed to the adapter.
    adapter.setModels(newModels, false);
    hostItem.fill();
  }
}
