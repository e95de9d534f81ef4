/*
 * Base class for notification rows, with static factories. createModel chooses a subclass from the
 * data object: engagement type strings select a badge or a general engagement model, a Clusters
 * object gives an article model of its shown item, and anything else gives null. createViewHolder
 * inflates a layout for a type constant and wraps it in the matching holder.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.model.Clusters;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserProfile;
import com.elnovik.utilities.strings.DefaultStringsHelper;
import com.elnovik.utilities.strings.IStringHelper;

public abstract class NotificationRecyclerViewModel<T, S extends RecyclerView.ViewHolder> extends RecyclerViewModel<T, S> {

    /**
     * Type constants shared by createViewHolder and inflate to pick a layout and a holder.
     */
    public static final int TYPE_ENGAGEMENT = 1;
    public static final int TYPE_BADGE_ENGAGEMENT = 2;
    public static final int TYPE_ARTICLE = 3;

    public NotificationRecyclerViewModel(Context context, T model) {
        super(context, model);
    }

    public static RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent, int type) {
        View view = inflate(inflater, parent, type);
        switch (type) {
            case TYPE_ENGAGEMENT:
                return new EngagementNotificationModel.EngagementViewHolder(view);
            case TYPE_BADGE_ENGAGEMENT:
                return new BadgeNotificationModel.BadgeEngagementViewHolder(view);
            case TYPE_ARTICLE:
                return new ArticleNotificationModel.ArticleViewHolder(view);
            // Any unrecognised type gets an ArticleViewHolder.
            default:
                return new ArticleNotificationModel.ArticleViewHolder(view);
        }
    }

    protected static View inflate(LayoutInflater inflater, ViewGroup parent, int type) {
        // Type 3 uses the article layout, type 2 the badge layout, and every other value,
        // including unknown ones, list_item_engagement.
        int layout = type == TYPE_ARTICLE ? R.layout.list_item_notification_article : type == TYPE_BADGE_ENGAGEMENT ? R.layout.list_item_engagement_badge : R.layout.list_item_engagement;
        return inflater.inflate(layout, parent, false);
    }

    public static NotificationRecyclerViewModel createModel(Context context, Object model, UserProfile profile) {
        if (model instanceof UserEngagement) {
            IStringHelper helper = DefaultStringsHelper.create(context);
            UserEngagement engagement = (UserEngagement) model;
            // The engagement type is dereferenced directly, so a null type throws
            // NullPointerException; strings matching neither group return null.
            if (engagement.getEngagementType().equals("BADGE-GOT-DUSTY")
                    || engagement.getEngagementType().equals("BADGE-CLEAN-AGAIN")
                    || engagement.getEngagementType().equals("BADGE-OBTAINED")) {
                return new BadgeNotificationModel(context, engagement, helper, profile);
            } else if (engagement.getEngagementType().equals("GOT-REPLIES-ON-COMMENT")
                    || engagement.getEngagementType().equals("TAGGED-AN-ITEM")
                    || engagement.getEngagementType().equals("GOT-VOTES-ON-COMMENT")
                    || engagement.getEngagementType().equals("UGC-ENTRY-VOTES")
                    || engagement.getEngagementType().equals("UGC-ENTRY-DISCUSSION")
                    || engagement.getEngagementType().equals("POLL-VOTES")) {
                return new EngagementNotificationModel(context, engagement, helper);
            } else {
                return null;
            }
        } else if (model instanceof Clusters) {
            // A cluster becomes an article notification for the item it currently shows.
            return new ArticleNotificationModel(context, ((Clusters) model).getShowedItem());
        }
        // Objects that are neither engagements nor clusters give no model.
        return null;
    }
}
