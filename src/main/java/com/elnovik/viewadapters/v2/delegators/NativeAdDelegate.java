/*
 * Renders native ad entries in a recycler list. It claims a NativeAdItem only once its ad has
 * loaded, and takes the row's view type from the provider of the ad assigned to that item.
 * Creating the view holder is handed to NativeAdCarrier, and binding is handed to the item.
 */
package com.elnovik.viewadapters.v2.delegators;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.utilities.Constants;
import com.elnovik.viewadapters.v2.AdapterDelegate;
import com.elnovik.viewadapters.v2.ads.NativeAdCarrier;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;

import java.util.Arrays;
import java.util.List;

public class NativeAdDelegate implements AdapterDelegate {
    private final Context context;
    private final LayoutInflater infalter;
    private final List<Integer> viewTypes;

    public NativeAdDelegate(Context context) {
        this.context = context;
        infalter = LayoutInflater.from(context);
        // Fifteen view types, covering full and collapsed variants per ad provider; the fixed-size
        // list is returned as is by getSupportedViewTypes.
        viewTypes = Arrays.asList(Constants.ViewTypes.ADMOB, Constants.ViewTypes.SHARETHROUGH, Constants.ViewTypes.SHARETHROUGH_COLLAPSED,
                Constants.ViewTypes.FLURRY, Constants.ViewTypes.FLURRY_COLLAPSED, Constants.ViewTypes.FACEBOOK_COLLAPSED,
                Constants.ViewTypes.FACEBOOK, Constants.ViewTypes.MOPUB, Constants.ViewTypes.MOPUB_COLLAPSED,
                Constants.ViewTypes.DFP_UNIFIED_AD, Constants.ViewTypes.DFP_UNIFIED_AD_COLLAPSED, Constants.ViewTypes.HYPER_COLLAPSED,
                Constants.ViewTypes.HYPER, Constants.ViewTypes.MOBFOX, Constants.ViewTypes.MOBFOX_COLLAPSED);
    }

    @Override
    public boolean isForViewType(Object items, int position) {
        // Items whose ad has not loaded are not claimed, so they are never bound by this delegate.
        return items instanceof NativeAdItem && ((NativeAdItem) items).isLoaded();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return NativeAdCarrier.createViewHolder(infalter, parent, viewType);
    }

    @Override
    public void onBindViewHolder(Object item, int position, RecyclerView.ViewHolder holder) {
        ((NativeAdItem) item).bindView(holder, position);
    }

    @Override
    public int getViewType(Object items, int position) {
        // Requires an assigned ad. The type depends on the ad's provider, not on the item, so
        // items from the same provider share one view holder type.
        return ((NativeAdItem) items).getAssignedAd().getProvider().getItemViewType();
    }

    @Override
    public List<Integer> getSupportedViewTypes() {
        return viewTypes;
    }

}
