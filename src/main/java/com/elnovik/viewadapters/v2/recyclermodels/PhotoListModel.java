/*
 * Shows one Photo as a full-row image loaded through the shared ImageLoader. Two rows count as
 * both the same item and the same content exactly when their Photo objects are equal.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.model.Photo;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;

public class PhotoListModel extends RecyclerViewModel<Photo, PhotoListModel.ViewHolder> {

    private final ImageLoader imageLoader;

    public PhotoListModel(Context context, ImageLoader imageLoader, Photo model) {
        super(context, model);
        this.imageLoader = imageLoader;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        imageLoader.loadPhoto(model).into(holder.imageView);
    }

    @Override
    public boolean isSameItem(RecyclerViewModel otherModel) {
        // The view-type and model-class check guarantees that the cast below succeeds.
        if (!isSameModelAndViewType(otherModel)) {
            return false;
        }
        Photo otherPhoto = (Photo) otherModel.getModel();
        return getModel().equals(otherPhoto);
    }

    @Override
    public boolean isSameContent(RecyclerViewModel otherModel) {
        if (!isSameModelAndViewType(otherModel)) {
            return false;
        }
        Photo otherPhoto = (Photo) otherModel.getModel();
        // Uses the same equality as isSameItem, so any row that matches as the same item is also
        // reported as unchanged.
        return getModel().equals(otherPhoto);
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.PHOTO;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;

        public ViewHolder(View item) {
            super(item);
            // The row's root view must itself be an ImageView; any other layout root makes this
            // cast fail.
            this.imageView = (ImageView) item;
        }
    }
}
