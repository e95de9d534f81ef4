/*
 * Describes one engagement event with a type string, a time value and an optional details object,
 * and passes it between Android components as a Parcelable. supportedTypes collects the nine type
 * constants so callers can check an incoming type against them; nothing in this class does that
 * check. The details travel as a nested parcelable, and the write order of the three fields
 * matches the read order in the Parcel constructor.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.List;

public class UserEngagement implements Parcelable {

    public static final String TYPE_REPLIES_ON_COMMENT = "GOT-REPLIES-ON-COMMENT";
    public static final String TYPE_VOTES_ON_COMMENT = "GOT-VOTES-ON-COMMENT";
    public static final String TYPE_TAGGED_ITEM = "TAGGED-AN-ITEM";
    public static final String TYPE_OBTAINED_BADGE = "BADGE-OBTAINED";
    public static final String TYPE_DUSTY_BADGE = "BADGE-GOT-DUSTY";
    public static final String TYPE_CLEANED_AGAIN_BADGE = "BADGE-CLEAN-AGAIN";
    public static final String TYPE_POLL_VOTES = "POLL-VOTES";
    public static final String TYPE_UGC_ENTRY_VOTES = "UGC-ENTRY-VOTES";
    public static final String TYPE_UGC_ENTRY_DISCUSSION = "UGC-ENTRY-DISCUSSION";

    /**
     * Arrays.asList returns a fixed-size list, so add or remove calls throw
     * UnsupportedOperationException, while set still changes elements.
     */
    public static final List<String> supportedTypes = Arrays.asList(TYPE_REPLIES_ON_COMMENT,
            TYPE_VOTES_ON_COMMENT,
            TYPE_TAGGED_ITEM,
            TYPE_OBTAINED_BADGE,
            TYPE_DUSTY_BADGE,
            TYPE_CLEANED_AGAIN_BADGE,
            TYPE_POLL_VOTES,
            TYPE_UGC_ENTRY_VOTES,
            TYPE_UGC_ENTRY_DISCUSSION);

    public String getEngagementType() {
        return engagementType;
    }

    public long getTime() {
        return time;
    }

    public UserEngagementsDetails getDetails() {
        return details;
    }

    public String engagementType;
    public long time;
    public UserEngagementsDetails details;

    public UserEngagement() {}

    /**
     * details stays null here and must be assigned separately.
     */
    public UserEngagement(String engagementType, long time) {
        this.engagementType = engagementType;
        this.time = time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.engagementType);
        dest.writeLong(this.time);
        // writeParcelable records the class name before the content and also accepts null, so the
        // reader can restore either case.
        dest.writeParcelable(this.details, flags);
    }

    protected UserEngagement(Parcel in) {
        this.engagementType = in.readString();
        this.time = in.readLong();
        // The details class loader is passed so the class name written by writeParcelable can be
        // resolved when reading.
        this.details = in.readParcelable(UserEngagementsDetails.class.getClassLoader());
    }

    public static final Parcelable.Creator<UserEngagement> CREATOR = new Parcelable.Creator<UserEngagement>() {
        @Override
        public UserEngagement createFromParcel(Parcel source) {
            return new UserEngagement(source);
        }

        @Override
        public UserEngagement[] newArray(int size) {
            return new UserEngagement[size];
        }
    };
}
