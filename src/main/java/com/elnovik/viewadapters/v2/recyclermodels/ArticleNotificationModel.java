/*
 * Shows a related article as a notification row with its title, a metadata line and an optional
 * photo. Tapping the row opens ItemViewActivity on that single article.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.ItemViewActivity;
import com.elnovik.R;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageLoader;

public class ArticleNotificationModel extends NotificationRecyclerViewModel<RelatedItems, ArticleNotificationModel.ArticleViewHolder> {
    /**
     * One loader per model, created in the constructor and used for the article photo.
     */
    ImageLoader imageLoader;

    public ArticleNotificationModel(Context context, RelatedItems model) {
        super(context, model);
        imageLoader = new ImageLoader(context);
    }

    public static class ArticleViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup container;
        public ImageView image;
        public TextView text;
        public TextView metadata;

        public ArticleViewHolder(View v) {
            super(v);
            container = (ViewGroup) v.findViewById(R.id.container);
            image = (ImageView) v.findViewById(R.id.image);
            text = (TextView) v.findViewById(R.id.text_title);
            metadata = (TextView) v.findViewById(R.id.text_metadata);
        }
    }

    @Override
    public void onBindViewHolder(final ArticleViewHolder holder, int position) {
        // Colors and metadata text resolve against the row view's own context.
        final Context context = holder.container.getContext();

        holder.text.setText(model.getTitle());
        holder.metadata.setText(CommonUtilities.getMetadataText(context, true, model,
                ContextCompat.getColor(context, R.color.default_text_color_lighter),
                ContextCompat.getColor(context, R.color.default_text_color_lighter), 1));

        // Hiding the image view when there is no photo keeps a recycled holder from showing the
        // previous row's picture.
        if (model.getPhoto().hasImage()) {
            imageLoader.loadImage(model.getPhoto()).into(holder.image);
            holder.image.setVisibility(View.VISIBLE);
        } else {
            holder.image.setVisibility(View.GONE);
        }

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(v.getContext(), ItemViewActivity.class);
                // The extras describe a one-entry list: an ID array of length 1 with index 0
                // selects this article, and the related item ID is the same ID.
                i.putExtra("bundle_key_id", new long[] {model.getItemID()});
                i.putExtra("bundle_index", 0);
                i.putExtra("bundle_rel_item_id", model.getItemID());
                i.putExtra("bundle_showing_cluster", true);
                v.getContext().startActivity(i);
            }
        });
    }

    @Override
    public int getItemType() {
        return TYPE_ARTICLE;
    }
}
