/*
 * Stores one vote or report status for one comment, identified by comment id and type, as an
 * ORMLite row with a generated id.
 */
package com.elnovik.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "CommentMetadata")
public class CommentMetadata {
    /**
     * status holds one of these values at a time, not a combination of bits. Each setter replaces
     * it and each check tests equality, so reporting a comment clears its vote.
     */
    public static final int STATUS_UPVOTED = 1;
    public static final int STATUS_DOWNVOTED = 2;
    public static final int STATUS_REPORTED = 4;

    /**
     * Filled by ORMLite on insert; it is 0 on a new object.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private long commentId;

    @DatabaseField
    private int status;

    // Comment type: article=0, post=1, poll=2, question=3, answer=4
    @DatabaseField
    private int type;

    /**
     * No-argument constructor that ORMLite uses to build objects when reading rows.
     */
    public CommentMetadata() {
    }

    /**
     * A status of 0, or any other unlisted value, reads as neither voted nor reported.
     */
    public CommentMetadata(long commentId, int type, int status) {
        this.commentId = commentId;
        this.type = type;
        this.status = status;
    }

    public int getId() {
        return id;
    }

    public long getCommentId() {
        return commentId;
    }

    public boolean isUpVoted() {
        return status == STATUS_UPVOTED;
    }

    public boolean isDownVoted() {
        return status == STATUS_DOWNVOTED;
    }

    public boolean isReported() {
        return status == STATUS_REPORTED;
    }

    public void upvote() {
        status = STATUS_UPVOTED;
    }

    public void dowvote() {
        status = STATUS_DOWNVOTED;
    }

    public void report() {
        status = STATUS_REPORTED;
    }
}
