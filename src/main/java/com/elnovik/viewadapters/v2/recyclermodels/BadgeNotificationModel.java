/*
 * Shows a badge engagement as a notification row. On bind it sets a click handler that marks the
 * engagement clicked and opens the user profile on its badges view. It picks a background from the
 * engagement's priority and clicked state, and builds a Badge from the engagement details. That
 * Badge chooses the message text and is drawn into the image by a background task, and the
 * engagement time is shown as metadata.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.model.Badge;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserProfile;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.CreateBadgeTask;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.strings.IStringHelper;

public class BadgeNotificationModel extends NotificationRecyclerViewModel<UserEngagement, BadgeNotificationModel.BadgeEngagementViewHolder> {

    private final IStringHelper stringsHelper;
    private final UserProfile userProfile;
    private final UserProfileManager userProfileManager;

    public BadgeNotificationModel(Context context, UserEngagement model, IStringHelper stringHelper, UserProfile userProfile) {
        super(context, model);
        this.stringsHelper = stringHelper;
        this.userProfile = userProfile;
        // Held for the background check on each bind; the click handler fetches the manager again
        // through getInstance.
        userProfileManager = UserProfileManager.getInstance(context);
    }

    public static class BadgeEngagementViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup container;
        public ImageView image;
        public TextView text;
        public TextView metadata;

        public BadgeEngagementViewHolder(View v) {
            super(v);
            container = (ViewGroup) v.findViewById(R.id.container);
            image = (ImageView) v.findViewById(R.id.image);
            text = (TextView) v.findViewById(R.id.engagement_text);
            metadata = (TextView) v.findViewById(R.id.engagement_metadata);
        }
    }

    @Override
    public void onBindViewHolder(final BadgeEngagementViewHolder holder, int position) {
        holder.container.setVisibility(View.VISIBLE);
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserProfileManager.getInstance(context).markEngagementAsClicked(model);
                // The cast requires the row to sit inside an Activity context; any other context
                // type throws ClassCastException on click.
                Intent intent = CommonUtilities.generateUserProfileIntent((Activity) v.getContext());
                intent.putExtra("showBadges", true);
                v.getContext().startActivity(intent);
            }
        });

        setContainerBackground(holder.container, model);

        // A fresh Badge is built on every bind from the detail's level, type and subsystem, and
        // serves both the text and the image task.
        Badge badge = new Badge();
        badge.ownedLevel = model.getDetails().ownedLevel;
        badge.badgeType = model.getDetails().badgeType;
        badge.subsystem = model.getDetails().subsystem;

        // Only these three engagement types set the text; any other type leaves the text view as
        // it was.
        if ("BADGE-OBTAINED".equals(model.getEngagementType())) {
            holder.text.setText(stringsHelper.getBadgeObtainedString(badge));
        } else if ("BADGE-GOT-DUSTY".equals(model.getEngagementType())) {
            holder.text.setText(context.getString(R.string.badge_got_dusty));
        } else if ("BADGE-CLEAN-AGAIN".equals(model.getEngagementType())) {
            holder.text.setText(context.getString(R.string.badge_cleaned_title));
        }

        // A new task on each bind, run on the shared thread pool so several rows can load their
        // badge images at once.
        CreateBadgeTask task = new CreateBadgeTask();
        task.init(holder.image, userProfile, badge, false);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[0]);

        String formattedTime = DateTimeUtil.getFormattedTime(model.getTime());
        holder.metadata.setText(formattedTime);
    }

    /**
     * Only high-priority engagements can get the unseen background, and only until clicked; every
     * other engagement uses the seen background.
     */
    private void setContainerBackground(View view, UserEngagement eng) {
        if (UserProfileManager.isHighPriority(eng)) {
            boolean isEngagementClicked = userProfileManager.isEngagementClicked(eng);
            if (isEngagementClicked) {
                view.setBackgroundResource(R.drawable.engagement_container_seen);
            } else {
                view.setBackgroundResource(R.drawable.engagement_container_unseen);
            }
        } else {
            view.setBackgroundResource(R.drawable.engagement_container_seen);
        }
    }

    @Override
    public int getItemType() {
        return TYPE_BADGE_ENGAGEMENT;
    }

}
