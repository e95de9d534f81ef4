/*
 * An in-feed card about upvotes received today, with a fixed title, a description filled in with
 * today's vote count from the feed details, and an upvote icon. It does not override the display
 * check, so whether it shows is left entirely to the inherited rule. Its analytics event logs the
 * same count.
 */
package com.elnovik.grow.userprofile.infeeds;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.InFeed;
import com.elnovik.model.UserProfile;

public class UpvotesInFeedItem extends InFeedItem  {

    /**
     * The package-private constructor means only code in this package can create the card, unlike
     * the public constructor of the total-points card.
     */
    UpvotesInFeedItem(UserProfile userProfile, InFeed inFeed) {
        super(userProfile, inFeed);
    }

    @Override
    String getTitle(Context context) {
        return context.getString(R.string.infeed_upvotes_title);
    }

    @Override
    String getDescription(Context context) {
        // The count fills the format argument of the string resource; inFeed.details must be
        // non-null by this point or a NullPointerException is thrown.
        return context.getString(R.string.infeed_upvotes_desc, inFeed.details.votesReceivedToday);
    }

    @Override
    public void onBindViewHolder(Context context, RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(context, holder, position);
        InFeedItem.BaseInFeedViewHolder holderToUpdate = (InFeedItem.BaseInFeedViewHolder) holder;
        holderToUpdate.image.setImageResource(R.drawable.ic_de_upvotes);
    }

    @Override
    protected void logAnalyticEvent() {
        AnalyticsManager.log("In-feed DE shown",
                EventParameter.from("Type", inFeed.infeedType),
                EventParameter.from("UpVotes today", inFeed.details.votesReceivedToday));
    }

    @Override
    public int getType() {
        // Fixed type code that tells this card apart from the other in-feed cards.
        return 3006;
    }
}
