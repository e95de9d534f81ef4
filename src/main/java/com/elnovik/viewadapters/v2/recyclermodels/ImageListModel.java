/*
 * Shows one image, loaded with Glide from a URL string, in a RecyclerView row whose root view is
 * the ImageView. Diffing first checks isSameModelAndViewType, then compares the URLs.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elnovik.utilities.Constants;

public class ImageListModel extends RecyclerViewModel<String, ImageListModel.ViewHolder> {
    public ImageListModel(final Context context, final String imageUrl) {
        super(context, imageUrl);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Glide caches the original downloaded data on disk and center-crops the image to fill the
        // view. Binding the same URL again can therefore be served from cache.
        Glide.with(context)
                .load(model)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .centerCrop()
                .into(holder.imageView);
    }

    /**
     * Item identity and content are the same test, an equality check on the URL strings, after the
     * shared model and view type check.
     */
    @Override
    public boolean isSameItem(RecyclerViewModel other) {
        if (!isSameModelAndViewType(other)) return false;
        final String otherObject = (String) other.getModel();
        return this.getModel().equals(otherObject);
    }

    @Override
    public boolean isSameContent(RecyclerViewModel other) {
        if (!isSameModelAndViewType(other)) return false;
        final String otherObject = (String) other.getModel();
        return this.getModel().equals(otherObject);
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.SIMPLE_IMAGE;
    }

    /**
     * The root view is cast straight to ImageView, so the layout for this view type must be a bare
     * ImageView.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;

        public ViewHolder(View root) {
            super(root);
            this.imageView = (ImageView) root;
        }
    }
}
