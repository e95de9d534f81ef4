/*
 * Keeps one user's local state for a soapbox entry in the "soapboxmetadata" table: a vote or
 * report status, a read flag and token, the chosen poll option and the entry type, matched to the
 * server by serverId. The status holds a single value, so upVote, downVote and report each replace
 * whatever was set before.
 */
package com.elnovik.model;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "soapboxmetadata")
public class SoapboxMetadata {
    /**
     * The values 1, 2 and 4 are compared with == and assigned whole, so status holds one of them
     * at a time, not a combination.
     */
    public static int STATUS_UPVOTED = 1;
    public static int STATUS_DOWNVOTED = 2;
    public static int STATUS_REPORTED = 4;

    @DatabaseField
    public long serverId;

    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField
    public int status;

    @DatabaseField
    public boolean isRead;

    @DatabaseField
    public String readToken;

    //         soapbox type
    // VoteType(Poll=0, Question=2, Comment=1, Reply=4)
    @DatabaseField
    public int type;

    @DatabaseField
    public String votedOption;

    public SoapboxMetadata(long serverId, int type) {
        this.serverId = serverId;
        this.type = type;
    }

    public SoapboxMetadata() {}

    public SoapboxMetadata(long serverId, int status, int type) {
        this.serverId = serverId;
        this.status = status;
        this.type = type;
    }

    /**
     * Copies every persisted field, including the generated id; a null source leaves all fields at
     * their defaults (0, false, null).
     */
    public SoapboxMetadata(SoapboxMetadata m) {
        if(m == null) {
            return;
        }

        this.status = m.status;
        this.readToken = m.readToken;
        this.isRead = m.isRead;
        this.votedOption = m.votedOption;
        this.serverId = m.serverId;
        this.id = m.id;
        this.type = m.type;
    }

    public boolean isUpVoted() {
        return status == STATUS_UPVOTED;
    }

    public boolean isReported() {
        return status == STATUS_REPORTED;
    }

    public boolean isDownVoted() {
        return status == STATUS_DOWNVOTED;
    }

    public void upVote() {
        status = STATUS_UPVOTED;
    }

    public void downVote() {
        status = STATUS_DOWNVOTED;
    }

    public void report() { status = STATUS_REPORTED; }

    /**
     * True when readToken is non-null and non-empty; status and votedOption are not consulted.
     */
    public boolean userCastedPollVote() {
        return !TextUtils.isEmpty(readToken);
    }
}
