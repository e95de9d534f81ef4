/*
 * Holds the newest comment for a cluster, along with the requested item id and a running count,
 * maxCommentsInCluster, that callers adjust with inc and dec.
 */
package com.elnovik.model;

public class LatestComment {

    long clusterID;
    long requestedItemID;
    Comment lastComment;
    int maxCommentsInCluster;

    public void setClusterID(long mClusterID) {
        this.clusterID = mClusterID;
    }

    public void setRequestedItemID(long id) {
        requestedItemID = id;
    }

    public void setLastComment(Comment mLastComment) {
        this.lastComment = mLastComment;
    }

    public void setMaxCommentsInCluster(int maxCommentsInCluster) {
        this.maxCommentsInCluster = maxCommentsInCluster;
    }

    public long getClusterID() {
        return clusterID;
    }

    public long getRequestedItemID() {
        return requestedItemID;
    }

    public Comment getLastComment() {
        return lastComment;
    }

    public int getMaxCommentsInCluster() {
        return maxCommentsInCluster;
    }

    public void inc() {
        maxCommentsInCluster++;
    }

    public void dec() {
        maxCommentsInCluster--;
    }

    /**
     * Subtracts count in one step with no floor, so the value can drop below zero.
     */
    public void dec(int count) {
        maxCommentsInCluster -= count;
    }

    public void cancelVote(Tag tag) {

    }

    public void voteTag(Tag newTag, Tag oldTag) {

    }
}
