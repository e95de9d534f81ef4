/*
 * Models one comment node in a reply tree, with author, vote counts, badges and the ids of its
 * cluster and article, and passes it between Android components as a Parcelable. Replies sit in a
 * child list. count and flatten walk that list recursively, and flatten also points each reply's
 * parent back at the node that holds it, so isReply and getParent give useful answers only after
 * flatten or parcel reading has run. getComment indexes into the pre-order list that flatten
 * builds. Sorting puts newer comments first, while equality looks only at the id.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class Comment implements Comparable<Comment>, Parcelable {

    public static final int TYPE_UNKNOWN = -1;

    public static final int TYPE_ARTICLE = 0;
    public static final int TYPE_SOAPBOX_POST = 1;
    public static final int TYPE_SOAPBOX_POLL = 2;
    public static final int TYPE_SOAPBOX_QUESTION = 3;
    public static final int TYPE_SOAPBOX_ANSWER = 4;

    /**
     * SOURCE retention means the annotation is dropped at compile time and leaves nothing at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CommentType {
    }

    public String body;
    public long id;
    public List<Badge> badges;
    public long time;
    public String displayName;
    public int upVotes;
    public int downVotes;
    public String authorNetwork;
    public String authorNetworkID;
    /**
     * A null list is written as null by writeList and read back as an empty list, since the Parcel
     * constructor always creates a new ArrayList.
     */
    public List<Comment> replies;
    public long clusterId;
    public long articleId;
    /**
     * Back reference to the holding comment, set by flatten and by the Parcel constructor but not
     * by the no-argument constructor.
     */
    public Comment parent;
    /**
     * Holds the result of the last flatten call and is replaced on every call.
     */
    public List<Comment> flatten;

    public String getBody() {
        return body;
    }

    public long getId() {
        return id;
    }

    public long getTime() {
        return time;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getUpVotes() {
        return upVotes;
    }

    public int getDownVotes() {
        return downVotes;
    }

    public String getAuthorNetwork() {
        return authorNetwork;
    }

    public String getAuthorNetworkID() {
        return authorNetworkID;
    }

    public List<Comment> getReplies() {
        return replies;
    }

    /**
     * Counts this node plus all its descendants recursively; a node with null or empty replies
     * counts as 1. Example: a root with two replies, the first having one reply of its own, gives
     * 1 + (1 + 1) + 1 = 4.
     */
    public int count() {
        int sum = 0;
        if (replies != null && !replies.isEmpty()) {
            for (Comment comment : replies) {
                sum += comment.count();
            }
            return sum + 1;
        } else {
            return 1;
        }
    }

    /**
     * Get comment using a position in the flattened comment tree.
     *
     * @param pos the current item. Starting at 0.
     * @return the comment associated with the position
     */
    public Comment getComment(int pos) {
        // Positions start at 0 for this comment; building the message calls count() again, which
        // walks the tree a second time.
        if (pos > count()) {
            throw new RuntimeException("Size was " + count() + " but pos " + pos);
        } else {
            if (pos == 0) {
                return this;
            } else {
                // The pre-order list is rebuilt on every call; in the four-node example above,
                // position 2 is the first reply's own reply.
                List<Comment> flatten = flatten();
                return flatten.get(pos);
            }
        }
    }

    /**
     * Builds a depth-first pre-order list: this node, then each reply's whole subtree in list
     * order before the next reply.
     */
    public List<Comment> flatten() {
        flatten = new ArrayList<>();
        flatten.add(this);
        if (replies != null) {
            for (Comment comment : replies) {
                // The parent is linked before descending, so every node reached gets its holder as
                // parent.
                comment.setParent(this);
                flatten.addAll(comment.flatten());
            }
        }
        return flatten;
    }

    /**
     * The match ignores case, and a null or empty network gives false.
     */
    public boolean isFacebook() {
        return !TextUtils.isEmpty(authorNetwork) && authorNetwork.equalsIgnoreCase("Facebook");
    }

    public boolean isTwitter() {
        return !TextUtils.isEmpty(authorNetwork) && authorNetwork.equalsIgnoreCase("Twitter");
    }

    public boolean isGoogle() {
        return !TextUtils.isEmpty(authorNetwork) && authorNetwork.equalsIgnoreCase("Google");
    }

    /**
     * Votes are plain counters with no bounds, so a decrement below zero yields a negative count.
     */
    public void incUpvote() {
        upVotes++;
    }

    public void incDownvote() {
        downVotes++;
    }

    public void decUpvote() {
        upVotes--;
    }

    public void decDownvote() {
        downVotes--;
    }

    public void setUpVotes(int upvotes) {
        this.upVotes = upvotes;
    }

    public void setDownVotes(int downVotes) {
        this.downVotes = downVotes;
    }

    public void setClusterId(long mClusterId) {
        clusterId = mClusterId;
    }

    public long getClusterId() {
        return clusterId;
    }

    public void setBody(String newText) {
        body = newText;
    }

    public void setTime(long updated) {
        time = updated;
    }

    public void setDisplayName(String newDisplayName) {
        displayName = newDisplayName;
    }

    public void setAuthorNetworkID(String newAuthorNetworkID) {
        authorNetworkID = newAuthorNetworkID;
    }

    public void setAuthorNetwork(String newAuthorNetwork) {
        authorNetwork = newAuthorNetwork;
    }

    @Override
    public boolean equals(Object o) {
        // Two comments are equal when their ids match, whatever their body, time or replies.
        if (o instanceof Comment) {
            Comment other = (Comment) o;
            return other.getId() == this.getId();
        }
        return false;
    }

    public void setParent(Comment parent) {
        this.parent = parent;
    }

    public Comment getParent() {
        return parent;
    }

    public boolean isReply() {
        return parent != null;
    }

    public long getArticleId() {
        return articleId;
    }

    public void setArticleId(long articleId) {
        this.articleId = articleId;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public int compareTo(Comment another) {
        // Sorts by descending time, newest first: with this.time 200 and another.time 100 the
        // difference is 100, so -1 puts this ahead.
        long object1 = this.getTime();
        long object2 = another.getTime();
        long objectComparable = object1 - object2;
        if (objectComparable > 0)
            return -1;
        if (objectComparable < 0)
            return 1;
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order that the Parcel constructor reads back in the same
        // order, so adding or moving a field needs both sides changed.
        dest.writeString(this.body);
        dest.writeLong(this.id);
        dest.writeLong(this.time);
        dest.writeString(this.displayName);
        dest.writeInt(this.upVotes);
        dest.writeInt(this.downVotes);
        dest.writeString(this.authorNetwork);
        dest.writeString(this.authorNetworkID);
        dest.writeList(this.replies);
        dest.writeLong(this.clusterId);
        dest.writeLong(this.articleId);
        // The parent slot is always written as null, so reading gives null here and the link is
        // rebuilt only for replies nested in the parcel.
        dest.writeParcelable(null, flags);
        dest.writeTypedList(this.badges);
    }

    public Comment() {
    }

    protected Comment(Parcel in) {
        this.body = in.readString();
        this.id = in.readLong();
        this.time = in.readLong();
        this.displayName = in.readString();
        this.upVotes = in.readInt();
        this.downVotes = in.readInt();
        this.authorNetwork = in.readString();
        this.authorNetworkID = in.readString();
        this.replies = new ArrayList<>();
        in.readList(this.replies, Comment.class.getClassLoader());
        // Each unparcelled reply points back to this node, while the top-level comment gets null
        // as its parent from the slot read below.
        for (Comment reply : this.replies) {
            reply.setParent(this);
        }
        this.clusterId = in.readLong();
        this.articleId = in.readLong();
        this.parent = in.readParcelable(Comment.class.getClassLoader());
        this.badges = in.createTypedArrayList(Badge.CREATOR);
    }

    public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel source) {
            return new Comment(source);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    /**
     * Returns the first badge whose badgeType equals Badge.TYPE_READER, or null when badges is
     * null, empty or has no such badge. Calling equals on the constant keeps a null badgeType from
     * throwing.
     */
    public Badge getReaderBadge() {
        if (badges != null && !badges.isEmpty()) {
            for (Badge badge : badges) {
                if (Badge.TYPE_READER.equals(badge.badgeType)) {
                    return badge;
                }
            }
            return null;
        } else {
            return null;
        }
    }
}
