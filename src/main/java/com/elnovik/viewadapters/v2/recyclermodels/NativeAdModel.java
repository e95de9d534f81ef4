/*
 * Wraps a NativeAdItem as a list row whose view type comes from the provider of the assigned ad
 * and whose binding is delegated to the item once it has loaded.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.utilities.Constants;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;

public class NativeAdModel extends RecyclerViewModel<NativeAdItem, RecyclerView.ViewHolder> {

    public NativeAdModel(Context context, NativeAdItem model) {
        super(context, model);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // An ad that has not loaded leaves the holder as it is.
        if (model.isLoaded()) {
            model.bindView(holder, position);
        }
    }

    @Override
    public int getItemType() {
        // Also sets the provider's layout mode from the assigned ad before asking it for the view
        // type; without an assigned ad or provider the type is UNKNOWN.
        if (model.getAssignedAd() != null && model.getAssignedAd().getProvider() != null) {
            model.getAssignedAd().getProvider().setLayoutMode(model.getAssignedAd().getLayoutMode());
            return model.getAssignedAd().getProvider().getItemViewType();
        }
        return Constants.ViewTypes.UNKNOWN;
    }

    @Override
    public boolean isSameItem(RecyclerViewModel other) {
        // Identity and content are both decided by NativeAdItem.equals.
        if (!isSameModelClass(other))
            return false;
        NativeAdItem item = (NativeAdItem) other.getModel();
        return item.equals(getModel());
    }

    @Override
    public boolean isSameContent(RecyclerViewModel other) {
        if (!isSameModelClass(other))
            return false;
        NativeAdItem item = (NativeAdItem) other.getModel();
        return item.equals(getModel());
    }
}
