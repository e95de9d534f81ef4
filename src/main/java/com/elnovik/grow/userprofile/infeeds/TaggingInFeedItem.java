/*
 * Card prompting about tags. It has a fixed title, description and icon, and keeps the base
 * layout, view type and timing rule. Its analytics event adds the day's popular tags from
 * inFeed.details to the type string.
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
 * Class representing {@link InFeedItem} of type <code>Tagging</code>.
 */
public class TaggingInFeedItem extends InFeedItem {

    /**
     * @param inFeed InFeed object
     */
    TaggingInFeedItem(UserProfile userProfile, InFeed inFeed) {
        super(userProfile, inFeed);
    }

    @Override
    String getTitle(Context context) {
        return context.getString(R.string.infeed_tagging_title);
    }

    @Override
    String getDescription(Context context) {
        return context.getString(R.string.infeed_tagging_desc);
    }

    @Override
    public void onBindViewHolder(Context context, RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(context, holder, position);
        BaseInFeedViewHolder infeedHolder = (BaseInFeedViewHolder) holder;
        // The icon is set on every bind, after the base binding, because holders are recycled.
        infeedHolder.image.setImageResource(R.drawable.ic_de_tags);
    }

    @Override
    protected void logAnalyticEvent() {
        AnalyticsManager.log("In-feed DE shown", EventParameter.from("Type", inFeed.infeedType)
                , EventParameter.from("Popular tags today", inFeed.details.popularTagsToday));
    }

    @Override
    public int getType() {
        // Type number 3005 keys this card's one-time animation and its impression broadcast.
        return 3005;
    }
}
