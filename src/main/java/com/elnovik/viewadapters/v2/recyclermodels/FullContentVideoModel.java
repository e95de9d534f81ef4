/*
 * Shows a video thumbnail in a RecyclerView row, where the model string is the video URI. The
 * thumbnail is loaded from that URI, and tapping it opens ExoPlayerVideoActivity with the URI
 * passed under "video_uri". Diffing compares the URI strings, so two rows count as the same item,
 * with the same content, exactly when their URIs are equal.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.ExoPlayerVideoActivity;
import com.elnovik.R;
import com.elnovik.model.VideoThumbnail;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.ImageViewAspectRatioUtil;

public class FullContentVideoModel extends RecyclerViewModel<String, FullContentVideoModel.ViewHolder> {
    public FullContentVideoModel(final Context context, final String model) {
        super(context, model);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        ImageViewAspectRatioUtil.updateLayoutParams(3,
                holder.thumbnail);
        // A fresh ImageLoader is built on every bind from the model's context, because this model
        // keeps no loader field.
        new ImageLoader(context)
                .loadVideoThumbnail(new VideoThumbnail(model))
                .into(holder.thumbnail);
        // The listener is set on each bind, so a recycled holder always launches the URI of the
        // model currently bound to it.
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent =
                        new Intent(view.getContext(), ExoPlayerVideoActivity.class);
                intent.putExtra("video_uri", model);
                view.getContext().startActivity(intent);
            }
        });
    }

    /**
     * Calls equals on the other model's string, so the other row's URI must be non-null.
     */
    @Override
    public boolean isSameItem(RecyclerViewModel other) {
        if (!isSameModelClass(other)) return false;
        final String otherObject = (String) other.getModel();
        return otherObject.equals(this.getModel());
    }

    @Override
    public boolean isSameContent(RecyclerViewModel other) {
        if (!isSameModelClass(other)) return false;
        final String otherObject = (String) other.getModel();
        return otherObject.equals(this.getModel());
    }

    @Override
    public int getItemType() {
        return 9114;
    }

    /**
     * The root must contain the video_thumbnail and icon_play views.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public ImageView playIcon;

        public ViewHolder(View root) {
            super(root);
            this.thumbnail = (ImageView) root.findViewById(R.id.video_thumbnail);
            this.playIcon = (ImageView) root.findViewById(R.id.icon_play);
        }
    }
}
