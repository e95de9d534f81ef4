/*
 * Builds the rows of one article's detail list as RecyclerViewModel objects and passes them to the
 * AdsAdapter base through setModels, with three ad consumers placing native ads among them. Rows
 * are rebuilt in a fixed order: header, either a preview text or the transformed full content,
 * metadata, tags when enabled, a comments header when comments are enabled, then the comments.
 * setModels(item, ...) must run before the rebuild paths work; setItemData only stores metadata
 * until then, and setComments swaps comment rows while keeping the rest. Several rows pull their
 * text through method references, so notifying them re-reads the adapter's current metadata and
 * comments.
 */
package com.elnovik.viewadapters;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.ItemViewActionListener;
import com.elnovik.R;
import com.elnovik.data.DataManager;
import com.elnovik.extras.TagsManager;
import com.elnovik.fullcontent.FullContentItem;
import com.elnovik.fullcontent.FullContentToViewModelTransformer;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.Comment;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Tag;
import com.elnovik.nfa.AdConsumerV2;
import com.elnovik.nfa.CommentsAdConsumerV2;
import com.elnovik.nfa.DetailedAdConsumerV2;
import com.elnovik.nfa.FullContentAdConsumer;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.ViewUtils;
import com.elnovik.viewadapters.v2.AdsAdapter;
import com.elnovik.viewadapters.v2.recyclermodels.BottomItemViewHeaderModel;
import com.elnovik.viewadapters.v2.recyclermodels.CommentModel;
import com.elnovik.viewadapters.v2.recyclermodels.ItemMetadataModel;
import com.elnovik.viewadapters.v2.recyclermodels.ItemViewHeaderModel;
import com.elnovik.viewadapters.v2.recyclermodels.ItemViewTagsModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.SimplePreviewTextModel;
import com.elnovik.viewadapters.v2.recyclermodels.SimpleTextModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The item view list: header, preview text or full content, metadata (read on site, unique topic), tags,
 * the comments count and the comments, with native ads placed by the three consumers.
 */
public class ItemViewAdapter extends AdsAdapter implements TagsManager.TagsActionsListener {
    /**
     * Share tag given to the options listener, identifying this screen as the share origin.
     */
    private static final String SHARED_FROM = "Item view";

    private final FragmentActivity activity;
    private final RecyclerView recyclerView;
    private final ItemViewActionListener itemViewActionListener;
    private final FullContentAdConsumer fullContentAdConsumer;
    private final FullContentToViewModelTransformer fullContentTransformer;
    private final ImageLoader imageLoader;

    private RelatedItems relatedItem;
    private boolean isShowingCluster;
    private ItemMetadata itemMetadata;
    /**
     * Rows made from the metadata's full content; while empty, the preview text row is shown
     * instead.
     */
    private List<RecyclerViewModel> fullContentModels = new ArrayList<>();
    /**
     * Recreated on each setModels(item, ...) call and kept so its position can be found to refresh
     * the count.
     */
    private BottomItemViewHeaderModel commentsHeader;
    private boolean hasScrolled;
    /**
     * Applied to the preview row's progress bar on bind and on change; starts visible until
     * loading ends.
     */
    private int progressBarVisibility = View.VISIBLE;

    public ItemViewAdapter(FragmentActivity activity, RecyclerView recyclerView,
                           ItemViewActionListener itemViewActionListener,
                           CommentsAdConsumerV2 commentsAdConsumer,
                           DetailedAdConsumerV2 detailedAdConsumer,
                           FullContentAdConsumer fullContentAdConsumer,
                           FullContentToViewModelTransformer fullContentTransformer) {
        // All three consumers go to the base adapter for ad placement; the full content one is
        // also kept to learn where the content rows begin.
        super(activity, Arrays.<AdConsumerV2>asList(commentsAdConsumer, detailedAdConsumer, fullContentAdConsumer));
        this.activity = activity;
        this.recyclerView = recyclerView;
        this.itemViewActionListener = itemViewActionListener;
        this.fullContentAdConsumer = fullContentAdConsumer;
        this.fullContentTransformer = fullContentTransformer;
        this.imageLoader = new ImageLoader(activity);
    }

    public void setModels(RelatedItems item, boolean isShowingCluster) {
        this.relatedItem = item;
        this.isShowingCluster = isShowingCluster;
        // Its text comes from getCommentsCountText each time the row is bound.
        commentsHeader = new BottomItemViewHeaderModel(activity, this::getCommentsCountText);
        // buildModels carries over the comment rows already present in models.
        setModels(buildModels());
    }

    public void setItemData(ItemMetadata metadata) {
        this.itemMetadata = metadata;
        // Null metadata clears the full content, so the next build shows the preview row again.
        fullContentModels = metadata == null ? new ArrayList<>()
                : fullContentTransformer.transform(metadata.fullContentItems);
        // Before setModels(item, ...) there is no item to build for; the metadata is only stored
        // for the next build.
        if (relatedItem == null) {
            return;
        }
        setModels(buildModels());
        // these rows read the metadata when bound
        notifyChanged(SimplePreviewTextModel.class);
        notifyChanged(ItemMetadataModel.class);
    }

    private List<RecyclerViewModel> buildModels() {
        List<RecyclerViewModel> list = new ArrayList<>();
        // One listener shared by the header and metadata rows, rebuilt on each build so it follows
        // the current item.
        ArticleOptionsListener optionsListener = new ArticleOptionsListener.Builder()
                .from(activity)
                .cluster(relatedItem.clusters)
                .item(relatedItem)
                .shareTag(SHARED_FROM)
                .build();
        list.add(new ItemViewHeaderModel(activity, imageLoader, relatedItem, optionsListener, isShowingCluster));
        // Preview text and full content never appear together.
        if (fullContentModels.isEmpty()) {
            list.add(new SimplePreviewTextModel(activity, this::getPreviewText));
        } else {
            // itemMetadata is non-null here, because fullContentModels is filled only from
            // non-null metadata.
            List<FullContentItem> items = itemMetadata.fullContentItems;
            // Only the header is in the list, so size - 1 is 0, the header's index, after which
            // the content rows begin.
            fullContentAdConsumer.onFullContentReceived(list.size() - 1, items);
            list.addAll(fullContentModels);
        }
        list.add(new ItemMetadataModel(activity, relatedItem, optionsListener, this::getItemMetadata));
        if (TagsManager.canShowTags()) {
            list.add(new ItemViewTagsModel(activity, relatedItem, this));
        }
        if (CommentsManager.isEnabled()) {
            list.add(commentsHeader);
        }
        // Existing comment rows are appended in their current order, so a rebuild does not drop
        // loaded comments.
        for (RecyclerViewModel model : models) {
            if (model instanceof CommentModel) {
                list.add(model);
            }
        }
        return list;
    }

    private CharSequence getPreviewText() {
        // Loaded metadata's preview takes precedence over the item's own preview text.
        if (itemMetadata != null && itemMetadata.previewText != null) {
            return itemMetadata.previewText;
        }
        return relatedItem.getPreviewText();
    }

    /**
     * Never returns null, so the metadata row can bind before loading finishes.
     */
    private ItemMetadata getItemMetadata() {
        if (itemMetadata != null) {
            return itemMetadata;
        }
        // not loaded yet: an empty one for this item, without unique topic
        ItemMetadata empty = new ItemMetadata();
        empty.setItemId(relatedItem.getItemID());
        return empty;
    }

    private CharSequence getCommentsCountText() {
        // Counts comment rows in the current models: 3 gives "3 " plus the quantity string for 3,
        // while 0 gives an empty string.
        int count = 0;
        for (RecyclerViewModel model : models) {
            if (model instanceof CommentModel) {
                count++;
            }
        }
        if (count == 0) {
            return "";
        }
        return count + " " + activity.getResources().getQuantityString(R.plurals.comments_plurals, count);
    }

    /**
     * Keeps every non-comment row in place and appends the new comments at the end.
     */
    public void setComments(List<? extends RecyclerViewModel> comments) {
        List<RecyclerViewModel> list = new ArrayList<>();
        for (RecyclerViewModel model : models) {
            if (!(model instanceof CommentModel)) {
                list.add(model);
            }
        }
        list.addAll(comments);
        setModels(list);
        // The header's count text depends on the new models, so it is rebound.
        notifyCommentCountChanged();
    }

    public void notifyCommentCountChanged() {
        // -1 when comments are disabled, as the header is then not in the list.
        int index = indexOf(commentsHeader);
        if (index != -1) {
            notifyItemChanged(index);
        }
    }

    public int getCommentIndex(final long commentId) {
        // Matches comment rows by the id of their Comment model.
        return indexOfModel(model -> model instanceof CommentModel
                && ((Comment) model.getModel()).getId() == commentId);
    }

    public void onUserBlocked(final String authorNetworkID) {
        // A null author id removes nothing; otherwise every comment row by that author is removed.
        removeEntries(model -> model instanceof CommentModel
                && authorNetworkID != null
                && authorNetworkID.equals(((Comment) model.getModel()).getAuthorNetworkID()));
    }

    public void onTextSizeChanged(int fontIncrement) {
        // Only SimpleTextModel rows of the full content receive the new size.
        float textSize = fullContentTransformer.getTextSize(fontIncrement);
        for (RecyclerViewModel model : fullContentModels) {
            if (model instanceof SimpleTextModel) {
                ((SimpleTextModel) model).setTextSize(textSize);
            }
        }
        // header and preview read the font size when bound
        notifyDataSetChanged();
    }

    public void onResume() {
        // read later, followed topic and tags may have changed in another screen
        notifyChanged(ItemViewHeaderModel.class);
        notifyChanged(ItemMetadataModel.class);
        notifyChanged(ItemViewTagsModel.class);
    }

    public void setHasScrolled(boolean hasScrolled) {
        // Logs only on a change from not scrolled to scrolled for a loaded item; passing false
        // re-arms it, so a later true logs again.
        if (hasScrolled && !this.hasScrolled && relatedItem != null) {
            AnalyticsManager.log("User scrolled item view",
                    EventParameter.from("Source", relatedItem.associatedSource),
                    EventParameter.from("Item index in summary", itemViewActionListener.currentPagerIndex()));
        }
        this.hasScrolled = hasScrolled;
    }

    public void setProgressBarVisibility(int visibility) {
        this.progressBarVisibility = visibility;
        // Updates the live bar if the preview row is laid out; otherwise onBindViewHolder applies
        // the stored value when that row is bound.
        int index = indexOfClass(SimplePreviewTextModel.class);
        RecyclerView.ViewHolder holder = index == -1 ? null : recyclerView.findViewHolderForAdapterPosition(index);
        // findViewHolderForAdapterPosition returns null for rows that are not laid out.
        ProgressBar progressBar = holder == null ? null : ViewUtils.firstChildOfType(holder.itemView, ProgressBar.class);
        if (progressBar != null) {
            progressBar.setVisibility(visibility);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        super.onBindViewHolder(viewHolder, position);
        ProgressBar progressBar = ViewUtils.firstChildOfType(viewHolder.itemView, ProgressBar.class);
        // Only the preview row's bar is changed; progress bars in other rows keep what their own
        // binding set.
        if (progressBar != null && getItemViewType(position) == Constants.ViewTypes.ITEMVIEW_SIMPLE_PREVIEW_TEXT) {
            progressBar.setVisibility(progressBarVisibility);
        }
    }

    @Override
    public void onItemTagged(long itemId, Tag tag) {
        // The vote covers all item ids of the item's cluster.
        List<Long> ids = DataManager.getInstance().getAllItemIds(relatedItem.clusters);
        TagsManager tagsManager = TagsManager.getInstance(activity);
        // Read before voting: an already voted tag makes this vote an untag, which picks the
        // analytics event name.
        boolean untagging = tagsManager.isTagVoted(tag, itemId, ids);
        // Nothing is refreshed, broadcast or logged when voteTag returns false.
        if (tagsManager.voteTag(itemId, ids, tag)) {
            int index = indexOfClass(ItemViewTagsModel.class);
            if (index != -1) {
                // The tag is passed as payload, allowing a partial rebind of the tags row.
                notifyItemChanged(index, tag);
            }
            // Listeners registered with LocalBroadcastManager learn that this item's tags changed.
            Intent intent = new Intent("EVENT_ITEM_TAGGED");
            intent.putExtra("itemID", itemId);
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            AnalyticsManager.log(untagging ? "Item untagged" : "Item tagged",
                    EventParameter.from("Tag", tag.getName()),
                    EventParameter.from("From", "Item view"));
        }
    }
}
