/*
 * Card showing the user's progress toward a given badge. The badge passed in is stored in the
 * inherited field and feeds the description, the analytics event and the badge image. Binding runs
 * the base binding first, then renders the image off the main thread through CreateBadgeTask,
 * sized to the image view.
 */
package com.elnovik.grow.userprofile.infeeds;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.Badge;
import com.elnovik.model.InFeed;
import com.elnovik.model.UserProfile;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.CreateBadgeTask;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

/**
 * Class representing {@link InFeedItem} showing the progress towards the next badge.
 */
public class NextBadgeInFeedItem extends InFeedItem {

    public NextBadgeInFeedItem(UserProfile userProfile, InFeed inFeed, Badge badge) {
        super(userProfile, inFeed);
        this.badge = badge;
    }

    @Override
    String getTitle(Context context) {
        return context.getString(R.string.infeed_next_upgrade_title);
    }

    @Override
    String getDescription(Context context) {
        // Formats the badge's current points for this profile together with its display name from
        // UserProfileManager.
        return context.getString(R.string.infeed_next_upgrade_desc, badge.getCurrentPoints(userProfile), UserProfileManager.getInstance(context).getBadgeName(badge));
    }

    @Override
    public void onBindViewHolder(Context context, final RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(context, holder, position);
        final BaseInFeedViewHolder infeedHolder = (BaseInFeedViewHolder) holder;
        // The smaller of the image view's width and height is passed as the render size. Both are
        // 0 if the view has not been laid out yet.
        final int imageMinDimen = Math.min(infeedHolder.image.getWidth(), infeedHolder.image.getHeight());
        CreateBadgeTask task = new CreateBadgeTask();
        task.init(infeedHolder.image, userProfile, badge);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageMinDimen);
    }

    @Override
    public boolean canBeShown() {
        // Adds a non-null badge to the base timing rule, since the description, image and
        // analytics all dereference it.
        return super.canBeShown() && this.badge != null;
    }

    @Override
    protected void logAnalyticEvent() {
        AnalyticsManager.log("In-feed DE shown", EventParameter.from("Type", inFeed.infeedType)
                , EventParameter.from("Total points for next level", badge.getTotalPointsLeft(userProfile)));
    }

    @Override
    public int getType() {
        // Type number 3003 keys this card's one-time animation and its impression broadcast.
        return 3003;
    }
}
