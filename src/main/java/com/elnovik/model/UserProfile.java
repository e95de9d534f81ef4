/*
 * Holds a user's profile summary: display name, tagline, a total point count, four category point
 * counts and a list of badges. It is passed between Android components as a Parcelable. The badges
 * list is created empty at construction, and the Parcel constructor calls this() so that
 * readTypedList has that list to fill.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class UserProfile implements Parcelable {
    public String displayName;
    public String tagline;
    public int totalPoints;
    public int commentingPoints;
    public int editingPoints;
    public int sourcesPoints;
    public int readingPoints;

    /**
     * Starting non-null lets readTypedList in the Parcel constructor write straight into this
     * list.
     */
    public ArrayList<Badge> badges = new ArrayList<>();

    public UserProfile() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.displayName);
        dest.writeString(this.tagline);
        dest.writeInt(this.totalPoints);
        dest.writeInt(this.commentingPoints);
        dest.writeInt(this.editingPoints);
        dest.writeInt(this.sourcesPoints);
        dest.writeInt(this.readingPoints);
        // writeTypedList writes each Badge without its class name, so reading it back must use
        // Badge.CREATOR, as the Parcel constructor does.
        dest.writeTypedList(this.badges);
    }

    /**
     * Private, so parcels are read only through CREATOR; the fields are read in the order
     * writeToParcel writes them.
     */
    private UserProfile(Parcel in) {
        this();
        this.displayName = in.readString();
        this.tagline = in.readString();
        this.totalPoints = in.readInt();
        this.commentingPoints = in.readInt();
        this.editingPoints = in.readInt();
        this.sourcesPoints = in.readInt();
        this.readingPoints = in.readInt();
        in.readTypedList(this.badges, Badge.CREATOR);
    }

    public static final Parcelable.Creator<UserProfile> CREATOR = new Parcelable.Creator<UserProfile>() {
        @Override
        public UserProfile createFromParcel(Parcel source) {
            return new UserProfile(source);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };

}
