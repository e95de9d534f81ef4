/*
 * Shows up to five tag views for an item, with counts and vote state from TagsManager, or hides
 * the tag area when tags cannot be shown. A full bind and any partial bind whose first payload is
 * a Tag both run bindTags, and tag actions go to the listener passed in.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.data.DataManager;
import com.elnovik.extras.TagsManager;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Tag;
import com.elnovik.utilities.Constants;
import com.elnovik.views.TagView;

import java.util.ArrayList;
import java.util.List;

public class ItemViewTagsModel extends RecyclerViewModel<RelatedItems, ItemViewTagsModel.ViewHolder> {
    private final TagsManager.TagsActionsListener tagsActionsListener;
    private TagsManager tagsManager;

    public ItemViewTagsModel(Context context, RelatedItems model, TagsManager.TagsActionsListener tagsActionsListener) {
        super(context, model);
        this.tagsManager = TagsManager.getInstance(context);
        this.tagsActionsListener = tagsActionsListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position, List<Object> payloads) {
        super.onBindViewHolder(viewHolder, position, payloads);
        // A Tag as the first payload rebinds every tag view, not only the one that changed.
        if (payloads != null && !payloads.isEmpty() && payloads.get(0) instanceof Tag) {
            bindTags((ViewHolder) viewHolder);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        bindTags(holder);
    }

    /**
     * Identity and content are both compared by itemID only.
     */
    @Override
    public boolean isSameItem(RecyclerViewModel other) {
        if (!isSameModelClass(other))
            return false;
        return ((RelatedItems) other.getModel()).itemID == model.itemID;
    }

    @Override
    public boolean isSameContent(RecyclerViewModel other) {
        if (!isSameModelClass(other))
            return false;
        return ((RelatedItems) other.getModel()).itemID == model.itemID;
    }

    /**
     * Gets the ids of all items in the cluster, asks TagsManager for this item's tags across them,
     * and fills the TagView matching each tag; tags without a matching slot are skipped.
     */
    public void bindTags(ViewHolder holder) {
        if (TagsManager.canShowTags()) {
            List<Long> items = DataManager.getInstance().getAllItemIds(model.clusters);
            List<Tag> tags = tagsManager.getItemsTags(model.itemID, items);
            for (Tag tag : tags) {
                TagView tagView = TagsManager.getAssociatedTagView(tag, holder.tagViews);
                if (tagView != null) {
                    // Vote state is also checked against all ids of the cluster, not only this
                    // item.
                    boolean isVoted = tagsManager.isTagVoted(tag, model.itemID, items);
                    tagView.init(model.itemID, tag.getCount(), isVoted);
                    tagView.setCountTextColor(ContextCompat.getColor(context, R.color.default_text_color));
                    tagView.setListener(tagsActionsListener);
                }
            }
        } else {
            // When tags are off the whole container is hidden.
            holder.tagsContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.ITEMVIEW_TAGS;
    }

    /**
     * Holds the five TagView slots, tag1 to tag5, in layout order inside the tags container.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private ArrayList<TagView> tagViews;
        private ViewGroup tagsContainer;

        public ViewHolder(View view) {
            super(view);
            tagsContainer = view.findViewById(R.id.tags);
            tagViews = new ArrayList<>();
            tagViews.add((TagView) tagsContainer.findViewById(R.id.tag1));
            tagViews.add((TagView) tagsContainer.findViewById(R.id.tag2));
            tagViews.add((TagView) tagsContainer.findViewById(R.id.tag3));
            tagViews.add((TagView) tagsContainer.findViewById(R.id.tag4));
            tagViews.add((TagView) tagsContainer.findViewById(R.id.tag5));
        }
    }
}
