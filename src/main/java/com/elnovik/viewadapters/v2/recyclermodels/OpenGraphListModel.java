/*
 * Renders a link preview card for an OpenGraphModel in a recycler list: binding fills a card with
 * a cover image, a title, an optional trimmed description and a site name, and wires a tap that
 * opens the link. The nested ViewHolder looks up the card's views once, and onBindViewHolder sets
 * visibility in both branches of each optional field, so a recycled holder does not keep a
 * previous row's state. getItemId derives the row id from the link URL.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elnovik.R;
import com.elnovik.features.soapbox.OpenGraphModel;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.UIUtils;

public class OpenGraphListModel extends RecyclerViewModel<OpenGraphModel, OpenGraphListModel.ViewHolder> {

    public OpenGraphListModel(Context context, OpenGraphModel model) {
        super(context, model);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A layout without the card view, or a row with no model, is left untouched and gets no
        // click handler.
        if (holder.ogCard == null || model == null) {
            return;
        }
        // Taps are routed by link kind: YouTube links go to the video player helper, and all other
        // links go to the article reader.
        holder.ogCard.setOnClickListener(view -> {
            if (model.isYouTube()) {
                CommonUtilities.playVideo(context, model.url);
            } else {
                CommonUtilities.readArticle(context, model.url);
            }
        });
        holder.ogCard.setVisibility(View.VISIBLE);
        // Glide centre-crops the cover and caches it using DiskCacheStrategy.SOURCE.
        Glide.with(context)
                .load(model.getImageUrl())
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(holder.ogCover);
        if (!TextUtils.isEmpty(model.description)) {
            holder.ogBody.setText(UIUtils.trimToReadMore(model.description, context));
            holder.ogBody.setVisibility(View.VISIBLE);
        } else {
            holder.ogBody.setVisibility(View.GONE);
        }
        holder.ogTitle.setText(model.title);
        // The source label uses the same non-empty-description test as the body, but shows the
        // site name.
        if (!TextUtils.isEmpty(model.description)) {
            holder.ogSource.setText(model.siteName);
            holder.ogSource.setVisibility(View.VISIBLE);
        } else {
            holder.ogSource.setVisibility(View.GONE);
        }
    }

    @Override
    public long getItemId() {
        // Two URLs whose hashes match give the same id, because the 32-bit hash is only widened to
        // long.
        return model.url.hashCode();
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.OPEN_GRAPH;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public CardView ogCard;
        public ViewGroup ogContainer;
        public TextView ogTitle;
        public TextView ogBody;
        public TextView ogSource;
        public ImageView ogCover;

        public ViewHolder(View item) {
            super(item);
            this.ogCard = (CardView) item.findViewById(R.id.og_card);
            this.ogContainer = (ViewGroup) item.findViewById(R.id.og_container);
            this.ogTitle = (TextView) item.findViewById(R.id.og_title);
            this.ogBody = (TextView) item.findViewById(R.id.og_body);
            this.ogSource = (TextView) item.findViewById(R.id.og_source);
            this.ogCover = (ImageView) item.findViewById(R.id.og_cover);
        }
    }
}
