/*
 * An in-feed card whose title is the user's total points, written with grouping separators, with a
 * fixed description and icon. It overrides the display check so the card is offered only when the
 * inherited check passes and the total is above 50, and its analytics event carries that total.
 */
package com.elnovik.grow.userprofile.infeeds;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.InFeed;
import com.elnovik.model.UserProfile;

import java.text.DecimalFormat;

public class TotalPointInFeedItem extends InFeedItem {

    public TotalPointInFeedItem(UserProfile userProfile, InFeed inFeed) {
        super(userProfile, inFeed);
    }

    @Override
    String getTitle(Context context) {
        // The "#,###" pattern groups digits in threes and prints no fraction, so 12345 becomes
        // "12,345" under an English default locale; the separator follows the default locale's
        // symbols.
        DecimalFormat formatter = new DecimalFormat("#,###");
        return formatter.format(userProfile.totalPoints);
    }

    @Override
    String getDescription(Context context) {
        return context.getString(R.string.infeed_total_points_desc);
    }

    @Override
    public void onBindViewHolder(Context context, RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(context, holder, position);
        InFeedItem.BaseInFeedViewHolder holderToUpdate = (InFeedItem.BaseInFeedViewHolder) holder;
        holderToUpdate.image.setImageResource(R.drawable.tagging_activation_icon);
    }

    @Override
    public boolean canBeShown() {
        // The test is strictly greater than 50, so a user with exactly 50 points never gets this
        // card.
        return super.canBeShown() && userProfile.totalPoints > 50;
    }

    @Override
    protected void logAnalyticEvent() {
        AnalyticsManager.log("In-feed DE shown",
                EventParameter.from("Type", inFeed.infeedType),
                EventParameter.from("Total points", userProfile.totalPoints));
    }

    @Override
    public int getType() {
        // Fixed type code that tells this card apart from the other in-feed cards, such as 3006
        // for the upvotes card.
        return 3004;
    }
}
