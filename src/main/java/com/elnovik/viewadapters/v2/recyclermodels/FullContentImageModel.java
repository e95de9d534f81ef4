/*
 * Shows one Photo full width in a RecyclerView row. The row's root view is the ImageView itself,
 * and diffing treats two rows as the same item, with the same content, when their Photo objects
 * are equal.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.model.Photo;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.ImageViewAspectRatioUtil;

public class FullContentImageModel extends RecyclerViewModel<Photo, FullContentImageModel.ViewHolder> {
    private final ImageLoader imageLoader;

    public FullContentImageModel(final Context context, final ImageLoader imageLoader, final Photo model) {
        super(context, model);
        this.imageLoader = imageLoader;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Layout params are updated before loading, so the view already has its sized bounds when
        // the image arrives.
        ImageViewAspectRatioUtil.updateLayoutParams(3, holder.imageView);
        imageLoader.loadImage(model)
                .into(holder.imageView);
    }

    /**
     * Identity and content checks both use Photo.equals. A photo that changes in any field the
     * equals method compares counts as a different item.
     */
    @Override
    public boolean isSameItem(RecyclerViewModel other) {
        if (!isSameModelClass(other)) return false;
        final Photo otherObject = (Photo) other.getModel();
        return this.getModel().equals(otherObject);
    }

    @Override
    public boolean isSameContent(RecyclerViewModel other) {
        if (!isSameModelClass(other)) return false;
        final Photo otherObject = (Photo) other.getModel();
        return this.getModel().equals(otherObject);
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.FULL_CONTENT_IMAGE;
    }

    /**
     * The inflated root must be an ImageView, because it is cast directly with no child lookup.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;

        public ViewHolder(View root) {
            super(root);
            this.imageView = (ImageView) root;
        }
    }
}
