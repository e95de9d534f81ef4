/*
 * Carries one in-feed card: a type string, such as one of the TYPE_ constants, and a Details block
 * of daily counts and streak figures. Both can be passed through a Parcel. The outer object
 * parcels Details as a nested Parcelable, so the write and read orders of each class must stay in
 * step.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

public class InFeed implements Parcelable {

    public static String TYPE_TOTAL_POINTS = "TOTAL-POINTS";
    public static String TYPE_READING_COMPLETE = "READING-STREAK-COMPLETE";
    public static String TYPE_READING_IN_PROGRESS = "READING-STREAK-IN-PROGRESS";
    public static String TYPE_TAGGING = "POPULAR-TAGS-STREAK";
    public static String TYPE_UPVOTES = "UPVOTES-STREAK";
    public static String TYPE_NEXT_BADGE = "NEXT-BADGE";

    public String infeedType;
    public Details details;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.infeedType);
        // writeParcelable records the Details class name before its fields, and the constructor
        // below uses it with the class loader of Details to rebuild the object; a null details
        // comes back as null.
        dest.writeParcelable(this.details, flags);
    }

    public InFeed() {
    }

    /**
     * Starts with a Details whose counters are all zero, so details is non-null; the no-argument
     * constructor leaves it null.
     */
    public InFeed(String type) {
        this.infeedType = type;
        details = new Details();
    }

    protected InFeed(Parcel in) {
        this.infeedType = in.readString();
        this.details = in.readParcelable(Details.class.getClassLoader());
    }

    public static final Creator<InFeed> CREATOR = new Creator<InFeed>() {
        @Override
        public InFeed createFromParcel(Parcel source) {
            return new InFeed(source);
        }

        @Override
        public InFeed[] newArray(int size) {
            return new InFeed[size];
        }
    };

    public static class Details implements Parcelable {

        public int votesReceivedToday;
        public int daysSoFar;
        public int itemsReadToday;
        public int itemsPerDayRequiredForStreak;
        public int totalDaysToCompleteStreak;
        public int streakBonusPoints;
        public int popularTagsToday;

        public Details() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Seven ints in a fixed order, read back in the same order by Details(Parcel);
            // reordering either side shifts every value.
            dest.writeInt(this.votesReceivedToday);
            dest.writeInt(this.daysSoFar);
            dest.writeInt(this.itemsReadToday);
            dest.writeInt(this.itemsPerDayRequiredForStreak);
            dest.writeInt(this.totalDaysToCompleteStreak);
            dest.writeInt(this.streakBonusPoints);
            dest.writeInt(this.popularTagsToday);
        }

        protected Details(Parcel in) {
            this.votesReceivedToday = in.readInt();
            this.daysSoFar = in.readInt();
            this.itemsReadToday = in.readInt();
            this.itemsPerDayRequiredForStreak = in.readInt();
            this.totalDaysToCompleteStreak = in.readInt();
            this.streakBonusPoints = in.readInt();
            this.popularTagsToday = in.readInt();
        }

        public static final Creator<Details> CREATOR = new Creator<Details>() {
            @Override
            public Details createFromParcel(Parcel source) {
                return new Details(source);
            }

            @Override
            public Details[] newArray(int size) {
                return new Details[size];
            }
        };
    }
}
