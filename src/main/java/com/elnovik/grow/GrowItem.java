/*
 * Base of the promo cards placed in the feed. Subclasses supply a type, a key, a layout choice,
 * binding and a rule for showing. This class stores the feed position and writes impression times
 * and engagement flags to preferences under keys derived from getKey, so two items with the same
 * key share both entries.
 */
package com.elnovik.grow;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.utilities.SharedPreference;

/**
 * Growth / promo card placed in the summary feed. Its last impression time and whether the user engaged with it
 * are kept in the preferences under impKey() / engKey().
 */
public abstract class GrowItem {

    private int feedPosition;

    public abstract int getType();

    public abstract String getKey();

    public abstract void init(Context context);

    public abstract int getViewType(int listMode);

    public abstract void onBindViewHolder(Context context, RecyclerView.ViewHolder holder, int position);

    public abstract boolean canBeShown();

    protected abstract void logAnalyticEvent();

    public boolean hasFlexiblePosition() {
        return true;
    }

    public int getFeedPosition() {
        return feedPosition;
    }

    public void setFeedPosition(int feedPosition) {
        this.feedPosition = feedPosition;
    }

    /**
     * For the key "gplus" this gives "gi_imp_gplus".
     */
    public String impKey() {
        return "gi_imp_" + getKey();
    }

    public String engKey() {
        return "gi_eng_" + getKey();
    }

    public void recordImpression() {
        // Stores the wall-clock time in milliseconds of the latest impression.
        SharedPreference.writeLong(impKey(), System.currentTimeMillis());
    }

    public void recordEngagement() {
        // Engagement is a one-way flag; nothing in this class clears it.
        SharedPreference.writeBoolean(engKey(), true);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{type=" + getType() + ", position=" + feedPosition + "}";
    }
}
