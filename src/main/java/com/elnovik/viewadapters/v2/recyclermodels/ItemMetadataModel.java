/*
 * Binds the item view's metadata row, which has a read-on-site link and an optional follow toggle
 * for the item's unique topic. The model is a provider whose ItemMetadata may be null; bind then
 * hides the topic views. Tapping the toggle flips it, stores the new follow state in
 * TopicDBAdapter, broadcasts "event_topics_changed" locally, starts RegisterNotificationIdTaskV7
 * and logs an analytics event. Diffing compares item ids of the provided metadata.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Topic;
import com.elnovik.tasks.RegisterNotificationIdTaskV7;
import com.elnovik.utilities.Constants;
import com.elnovik.viewadapters.ArticleOptionsListener;
import com.elnovik.views.UniqueTopicView;

public class ItemMetadataModel extends RecyclerViewModel<OptionalModelProvider<ItemMetadata>, ItemMetadataModel.ViewHolder> {
    /**
     * The listener handles taps on the read-on-site container and is attached only for content
     * that is not proprietary.
     */
    private final ArticleOptionsListener optionsListener;
    private final RelatedItems relatedItems;

    public ItemMetadataModel(Context context, RelatedItems relatedItems, final ArticleOptionsListener optionsListener, final OptionalModelProvider<ItemMetadata> itemMetadataModelProvider) {
        super(context, itemMetadataModelProvider);
        this.optionsListener = optionsListener;
        this.relatedItems = relatedItems;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Proprietary content hides both the link container and its text. Otherwise the label is
        // the read_on_site string followed by the associated source name.
        if (!relatedItems.proprietaryContent) {
            holder.readOnSiteContainer.setOnClickListener(optionsListener);
            String associatedSource = relatedItems.getAssociatedSource();
            holder.readOnSiteText.setText(context.getString(R.string.read_on_site).concat("").concat(associatedSource));
            holder.readOnSiteContainer.setVisibility(View.VISIBLE);
            holder.readOnSiteText.setVisibility(View.VISIBLE);
        } else {
            holder.readOnSiteContainer.setVisibility(View.GONE);
            holder.readOnSiteText.setVisibility(View.GONE);
        }

        // The provider is read on every bind, so the row reflects whatever metadata is available
        // by then.
        final ItemMetadata itemMetadata = model.provide();

        // The topic toggle and the "get notified" view are shown only when metadata exists and has
        // a non-empty unique topic.
        if (itemMetadata == null || TextUtils.isEmpty(itemMetadata.getUniqueTopic())) {
            holder.uniqueTopic.setVisibility(View.GONE);
            holder.getNotified.setVisibility(View.GONE);
        } else {
            holder.uniqueTopic.setVisibility(View.VISIBLE);
            holder.getNotified.setVisibility(View.VISIBLE);

            Topic topic = TopicDBAdapter.getInstance(context).getTopicsByName(itemMetadata.getUniqueTopic());
            // A topic missing from the database counts as not followed, so the toggle starts
            // unchecked.
            boolean following = topic != null && topic.isFollowed();

            holder.uniqueTopic.setChecked(following);
            holder.uniqueTopic.setUniqueTopic(itemMetadata.getUniqueTopic());
            holder.uniqueTopic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The view's own checked state is flipped first and then read back, so the
                    // stored value always matches what the user now sees.
                    holder.uniqueTopic.toggle();
                    boolean following = holder.uniqueTopic.isChecked();
                    // The stored notification state is 0 when the topic is now followed and -1
                    // when it is unfollowed. It is written together with the follow flag, creating
                    // the topic row if needed.
                    int notifState = following ? 0 : -1;
                    TopicDBAdapter.getInstance(v.getContext()).updateOrCreate(itemMetadata.getUniqueTopic(), following, notifState);
                    Intent intent = new Intent();
                    intent.setAction("event_topics_changed");
                    // The local broadcast notifies any in-app receivers of the topic change, then
                    // the registration task runs with no arguments.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    new RegisterNotificationIdTaskV7(context).execute(new String[0]);

                    if (following) {
                        AnalyticsManager.log("Topic followed from item view", new EventParameter[]{EventParameter.from("topic", holder.uniqueTopic.getUniqueTopic())});
                    } else {
                        AnalyticsManager.log("Topic unfollowed from item view", new EventParameter[]{EventParameter.from("topic", holder.uniqueTopic.getUniqueTopic())});
                    }
                }
            });
        }
    }

    /**
     * Both providers must return non-null metadata here, because getItemId is called on each
     * result. Rows match when the two item ids are equal.
     */
    @Override
    public boolean isSameItem(RecyclerViewModel other) {
        if (!isSameModelClass(other)) return false;
        ItemMetadata otherItemMetadata = ((OptionalModelProvider<ItemMetadata>) other.getModel()).provide();
        ItemMetadata ourItemMetadata = model.provide();
        return otherItemMetadata.getItemId() == ourItemMetadata.getItemId();
    }

    /**
     * Content equality uses the same item-id test as isSameItem, so changes to other metadata
     * fields do not count as content changes.
     */
    @Override
    public boolean isSameContent(RecyclerViewModel other) {
        if (!isSameModelClass(other)) return false;
        ItemMetadata otherItemMetadata = ((OptionalModelProvider<ItemMetadata>) other.getModel()).provide();
        ItemMetadata ourItemMetadata = model.provide();
        return otherItemMetadata.getItemId() == ourItemMetadata.getItemId();
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.ITEMVIEW_METADATA;
    }
    /**
     * Looks up the topic toggle, the notify label and the read-on-site container and text by id
     * from the inflated row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private UniqueTopicView uniqueTopic;
        private TextView getNotified;
        public TextView readOnSiteText;
        private ViewGroup readOnSiteContainer;

        public ViewHolder(View root) {
            super(root);
            this.uniqueTopic = root.findViewById(R.id.unique_topic);
            this.getNotified = root.findViewById(R.id.get_notified);
            this.readOnSiteContainer = root.findViewById(R.id.containerReadOnSite);
            this.readOnSiteText = root.findViewById(R.id.textViewReadOnSite);
        }
    }
}
