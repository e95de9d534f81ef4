/*
 * Card for a finished reading streak. Its description and its analytics event both carry the
 * streak bonus points and the total streak days from inFeed.details. Binding adds a fixed icon
 * after the base binding, and the card keeps the base layout, view type and timing rule.
 */
package com.elnovik.grow.userprofile.infeeds;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.InFeed;
import com.elnovik.model.UserProfile;

/**
 * Infeed for reading completed
 */
public class ReadingStreakCompleteFeedItem extends InFeedItem {

    /**
     * @param inFeed InFeed object
     */
    ReadingStreakCompleteFeedItem(UserProfile userProfile, InFeed inFeed) {
        super(userProfile, inFeed);
    }

    @Override
    String getTitle(Context context) {
        return context.getString(R.string.infeed_reading_comp_title);
    }

    @Override
    String getDescription(Context context) {
        // The format arguments come in the order bonus points, then total days, so the string
        // resource must expect them that way.
        return context.getString(R.string.infeed_reading_comp_desc, inFeed.details.streakBonusPoints, inFeed.details.totalDaysToCompleteStreak);
    }

    @Override
    public void onBindViewHolder(Context context, RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(context, holder, position);
        BaseInFeedViewHolder infeedHolder = (BaseInFeedViewHolder) holder;
        // The icon is set on every bind, because holders are recycled between items.
        infeedHolder.image.setImageResource(R.drawable.reading_activation_icon);
    }

    @Override
    protected void logAnalyticEvent() {
        AnalyticsManager.log("In-feed DE shown", EventParameter.from("Type", inFeed.infeedType),
                EventParameter.from("Streak bonus", inFeed.details.streakBonusPoints),
                EventParameter.from("Total days for streak", inFeed.details.totalDaysToCompleteStreak));
    }

    @Override
    public int getType() {
        return 3008;
    }
}
