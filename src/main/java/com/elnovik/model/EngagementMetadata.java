/*
 * Stores one user engagement event as a row of the engagementmetadata table through ORMLite,
 * recording the item, comment, type and time plus seen and clicked flags. The copying constructor
 * takes those values from a UserEngagement, and ORMLite needs the no-argument constructor to build
 * objects from rows. equals decides when two events count as the same: type and item must match,
 * and then the type chooses whether the comment id or the time settles it.
 */
package com.elnovik.model;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "engagementmetadata")
public class EngagementMetadata {

    /**
     * Assigned by the database on insert, and 0 until then.
     */
    @DatabaseField(generatedId = true)
    int id;
    @DatabaseField
    private long time;
    @DatabaseField
    private long itemId;
    @DatabaseField
    private String type;
    @DatabaseField
    private long commentId;
    @DatabaseField
    private boolean isSeen;
    @DatabaseField
    private boolean isClicked;

    @SuppressWarnings("WeakerAccess")
    public EngagementMetadata() {
    }

    /**
     * Seen and clicked start false; getDetails() is dereferenced twice, so it must not return
     * null.
     */
    public EngagementMetadata(UserEngagement userEngagement) {
        this.itemId = userEngagement.getDetails().itemId;
        this.type = userEngagement.getEngagementType();
        this.commentId = userEngagement.getDetails().commentId;
        this.time = userEngagement.time;
    }

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getCommentId() {
        return commentId;
    }

    public void setCommentId(long commentId) {
        this.commentId = commentId;
    }

    public boolean isSeen() {
        return isSeen;
    }

    public void setSeen(boolean seen) {
        isSeen = seen;
    }

    public boolean isClicked() {
        return isClicked;
    }

    public void setClicked(boolean clicked) {
        isClicked = clicked;
    }

    @Override
    public String toString() {
        // Produces one comma-separated line that ends in a newline and leaves out commentId.
        return String.valueOf(id) + ","
                + type + ","
                + itemId + ","
                + time + ","
                + isClicked + ","
                + isSeen
                + "\n";
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        } else if (o instanceof EngagementMetadata && !TextUtils.isEmpty(type)) {
            EngagementMetadata obj = (EngagementMetadata) o;
            if (!type.equals(obj.type)) {
                return false;
            } else if (itemId != obj.itemId) {
                return false;
            } else if (type.equals("GOT-REPLIES-ON-COMMENT") || type.equals("GOT-VOTES-ON-COMMENT")) {
                return commentId == obj.commentId;
            } else if (type.equals("TAGGED-AN-ITEM")) {
                return getTime() == obj.getTime();
            } else if (type.equals("BADGE-OBTAINED")) {
                return getTime() == obj.getTime();
            } else if (type.equals("BADGE-GOT-DUSTY")) {
                return getTime() == obj.getTime();
            } else if (type.equals("BADGE-CLEAN-AGAIN")) {
                return getTime() == obj.getTime();
            } else if (type.equals("UGC-ENTRY-DISCUSSION")) {
                return getTime() == obj.getTime();
            } else if (type.equals("UGC-ENTRY-VOTES")) {
                return getTime() == obj.getTime();
            } else if (type.equals("POLL-VOTES")) {
                return getTime() == obj.getTime();
            }
        }
        return false;
    }
}
