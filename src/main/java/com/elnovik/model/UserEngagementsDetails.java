/*
 * Carries the payload of a user engagement. Only the fields that match the event's type are
 * meaningful: vote counts, comment data, badge data, poll data or a generic object reference. A
 * Photo is derived lazily from the first image name, using the resolution and URL from
 * ImageLoader. getSoapboxType maps the event type and the object or comment type to a SoapboxEntry
 * type constant. FirstUser and Photo are nested parcelables, and the write and read sequences must
 * match field for field.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.utilities.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class UserEngagementsDetails implements Parcelable {

    /**
     * Carries a user's display name, network name and network user id as a nested parcelable; its
     * three strings are written and read in the same order.
     */
    public static class FirstUser implements Parcelable {
        public String displayName;
        public String networkName;
        String networkUserId;

        public String getDisplayName() {
            return displayName;
        }

        public String getNetworkName() {
            return networkName;
        }

        public String getNetworkUserId() {
            return networkUserId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.displayName);
            dest.writeString(this.networkName);
            dest.writeString(this.networkUserId);
        }

        public FirstUser() {}

        protected FirstUser(Parcel in) {
            this.displayName = in.readString();
            this.networkName = in.readString();
            this.networkUserId = in.readString();
        }

        public static final Parcelable.Creator<FirstUser> CREATOR = new Parcelable.Creator<FirstUser>() {
            @Override
            public FirstUser createFromParcel(Parcel source) {
                return new FirstUser(source);
            }

            @Override
            public FirstUser[] newArray(int size) {
                return new FirstUser[size];
            }
        };
    }

    public int upvotes;

    public int downvotes;

    public int points;

    public int upvotesTotal;

    public int upvotesAfterMe;

    public int numReplies;

    public long itemId;

    public String headline;

    public List<String> moreImageNames;

    public FirstUser firstUser;
    public Photo photo;
    public long commentId;
    public String commentType;

    public String badgeType;
    public int daysAway;
    public String subsystem;
    public int ownedLevel;

    public long pollID;
    public ArrayList<String> options;
    public int totalVotes;

    public String objectType;
    public long objectID;

    /**
     * Returns null when there are no image names or the resolution is unknown. In that case each
     * call tries updatePhoto again.
     */
    public Photo getPhoto() {
        if (photo == null) {
            updatePhoto();
        }
        return photo;
    }

    /**
     * Only the first image name is used: for ["a.jpg", "b.jpg"] the photo comes from "a.jpg". A -1
     * in either dimension leaves photo as it was. The first argument to setType is 0 here, where
     * RelatedItems passes its duration in seconds.
     */
    public void updatePhoto() {
        if(moreImageNames != null && !moreImageNames.isEmpty()) {
            String imageName = moreImageNames.get(0);
            int resolution[] = ImageLoader.getImageResolution(imageName);
            if (resolution[0] != -1 && resolution[1] != -1) {
                String imageUrl = ImageLoader.getImageUrl(imageName);
                this.photo = new Photo(imageUrl);
                photo.setType(0, resolution[0], resolution[1]);
            }
        }
    }

    /**
     * Putting the literal first keeps this from failing when commentType is null.
     */
    public boolean isArticleComment(){
        return "article".equals(commentType);
    }

    /**
     * A poll-votes event always maps to TYPE_POLL. Any other event uses objectType when it is
     * non-empty and falls back to commentType otherwise. For example, an empty objectType with
     * commentType "question" gives TYPE_QUESTION, while objectType "answer" wins over commentType
     * "poll". A null, "article" or unknown type falls through to TYPE_POST.
     */
    public int getSoapboxType(String eventType) {
        int soapboxType;
        if (UserEngagement.TYPE_POLL_VOTES.equals(eventType)) {
            soapboxType = SoapboxEntry.TYPE_POLL;

        } else {
            final String type;
            if (!TextUtils.isEmpty(objectType)) {
                type = objectType;
            } else {
                type = commentType;
            }
            if ("poll".equals(type)) {
                soapboxType = SoapboxEntry.TYPE_POLL;
            } else if ("question".equals(type)) {
                soapboxType = SoapboxEntry.TYPE_QUESTION;
            } else if ("answer".equals(type)) {
                soapboxType = SoapboxEntry.TYPE_ANSWER;
            } else {
                soapboxType = SoapboxEntry.TYPE_POST;
            }
        }
        return soapboxType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.upvotes);
        dest.writeInt(this.downvotes);
        dest.writeInt(this.points);
        dest.writeInt(this.upvotesTotal);
        dest.writeInt(this.upvotesAfterMe);
        dest.writeInt(this.numReplies);
        dest.writeLong(this.itemId);
        dest.writeString(this.headline);
        // A null list is written as a marker, and createStringArrayList later returns null for it.
        // An empty list comes back as an empty ArrayList.
        dest.writeStringList(this.moreImageNames);
        dest.writeParcelable(this.firstUser, flags);
        // A cached photo travels with the parcel, so getPhoto on the restored object returns it
        // without recomputing it.
        dest.writeParcelable(this.photo, flags);
        dest.writeLong(this.commentId);
        dest.writeString(this.commentType);
        dest.writeString(this.badgeType);
        dest.writeInt(this.daysAway);
        dest.writeString(this.subsystem);
        dest.writeInt(this.ownedLevel);
        dest.writeLong(this.pollID);
        dest.writeStringList(this.options);
        dest.writeInt(this.totalVotes);
        dest.writeString(this.objectType);
        dest.writeLong(this.objectID);
    }

    public UserEngagementsDetails() {}

    /**
     * Mirrors writeToParcel step for step; the two string lists come back as new ArrayLists, or
     * null when null was written.
     */
    protected UserEngagementsDetails(Parcel in) {
        this.upvotes = in.readInt();
        this.downvotes = in.readInt();
        this.points = in.readInt();
        this.upvotesTotal = in.readInt();
        this.upvotesAfterMe = in.readInt();
        this.numReplies = in.readInt();
        this.itemId = in.readLong();
        this.headline = in.readString();
        this.moreImageNames = in.createStringArrayList();
        this.firstUser = in.readParcelable(FirstUser.class.getClassLoader());
        this.photo = in.readParcelable(Photo.class.getClassLoader());
        this.commentId = in.readLong();
        this.commentType = in.readString();
        this.badgeType = in.readString();
        this.daysAway = in.readInt();
        this.subsystem = in.readString();
        this.ownedLevel = in.readInt();
        this.pollID = in.readLong();
        this.options = in.createStringArrayList();
        this.totalVotes = in.readInt();
        this.objectType = in.readString();
        this.objectID = in.readLong();
    }

    public static final Parcelable.Creator<UserEngagementsDetails> CREATOR = new Parcelable.Creator<UserEngagementsDetails>() {
        @Override
        public UserEngagementsDetails createFromParcel(Parcel source) {
            return new UserEngagementsDetails(source);
        }

        @Override
        public UserEngagementsDetails[] newArray(int size) {
            return new UserEngagementsDetails[size];
        }
    };
}
