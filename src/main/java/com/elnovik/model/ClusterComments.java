/*
 * Holds the comments of a cluster grouped per item, and flattens them into one ordered list in
 * which each top-level comment is followed by its reply subtree. Every flattened comment is
 * stamped with its item's id and the cluster id. User comments and replies are added both to the
 * base flat list and to the matching item group, and maxCommentsInCluster is adjusted as a running
 * total on each add and remove rather than recomputed from the items.
 */
package com.elnovik.model;

import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClusterComments extends BaseCommentsModel {
    long clusterID;
    List<ItemComments> items;
    /**
     * Incremented by one per user comment or reply and decreased by the size of each removed
     * subtree.
     */
    int maxCommentsInCluster;

    @Override
    protected List<Comment> flatten() {
        // Assigns flatted directly and also returns it, so assureFlatten ends up storing the same
        // list.
        flatted = new ArrayList<>();
        List<Comment> orderList = new ArrayList<>();
        LogUtils.LOGD("Comment", " flatting " + clusterID);
        for (ItemComments itemComments : items) {
            for (Comment comment : itemComments.comments) {
                // Article ids are set before sorting, so top-level comments from all items are
                // ordered together by Comment's own comparison.
                comment.setArticleId(itemComments.itemID);
            }
            orderList.addAll(itemComments.comments);
        }
        Collections.sort(orderList);
        for (Comment top : orderList) {
            List<Comment> replies = top.flatten();
            for (Comment parent : replies) {
                // Replies take the article id of their top-level comment, which is already set
                // above.
                parent.setArticleId(top.getArticleId());
            }
            flatted.addAll(replies);
            LogUtils.LOGD("Comment", " added  " + replies.size() + " current size = " + flatted.size());
        }
        LogUtils.LOGD("Comment", " finished  " + clusterID + " " + flatted.size());
        for (int i = 0; i < flatted.size(); i++) {
            flatted.get(i).setClusterId(clusterID);
        }
        return flatted;
    }

    public ItemComments getItemComments(long itemId) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getItemID() == itemId)
                return items.get(i);
        }
        return null;
    }

    /**
     * If no item group has this id, the comment is only in the flat list, but it still gets the
     * cluster and article ids.
     */
    public int addUserComment(Comment comment, long itemId) {
        int index = super.addUserComment(comment);
        ItemComments itemComments = findItemComments(itemId);
        if (itemComments != null) {
            itemComments.addComment(comment);
        }
        comment.setClusterId(clusterID);
        comment.setArticleId(itemId);
        maxCommentsInCluster++;
        return index;
    }

    public int addUserReply(Comment reply, Comment commentRepling, long itemId) {
        int index = super.addUserReply(reply, commentRepling);
        ItemComments itemComments = findItemComments(itemId);
        if (itemComments != null)
            itemComments.addReply(reply, commentRepling);
        reply.setClusterId(clusterID);
        reply.setArticleId(itemId);
        maxCommentsInCluster++;
        return index;
    }

    private ItemComments findItemComments(long itemId) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getItemID() == itemId)
                return items.get(i);
        }
        return null;
    }


    @Override
    public int remove(Comment comment) {
        // Nothing is removed and 0 is returned when the comment's article id matches no item; the
        // item group's own comment list is left unchanged.
        ItemComments itemComments = findItemComments(comment.getArticleId());
        int length = 0;
        if (itemComments != null) {
            length = super.remove(comment);
            maxCommentsInCluster -= length;
        }
        return length;
    }

    public long getClusterID() {
        return clusterID;
    }

    public List<ItemComments> getItems() {
        return items;
    }


    public int getMaxCommentsInCluster() {
        return maxCommentsInCluster;
    }

    /**
     * One item's top-level comments; groups sort so those whose first comment ranks higher under
     * reversed Comment order come first, and empty groups go last.
     */
    public static class ItemComments implements Comparable<ItemComments> {
        long itemID;
        List<Comment> comments;

        public long getItemID() {
            return itemID;
        }

        /**
         * Sums count() over top-level comments; a null list counts as 0.
         */
        public int count() {
            if (comments == null)
                return 0;
            int count = 0;
            for (Comment comment : comments) {
                count += comment.count();
            }
            return count;
        }

        /**
         * Concatenates each top-level comment's flattened subtree in order and stamps all of them
         * with this item's id; comments must be non-null.
         */
        public List<Comment> flatten() {
            ArrayList<Comment> result = new ArrayList<>();
            for (Comment c : comments) {
                result.addAll(c.flatten());
            }
            for (int i = 0; i < result.size(); i++) {
                result.get(i).setArticleId(itemID);
            }
            return result;
        }

        // ItemComments only save de level 0 replies if contains multi levels
        public void addReply(Comment comment, Comment commentLevel0) {
            // A reply is attached only when its level-0 parent is in this group and the reply is
            // not already listed; that parent's replies list must already exist.
            int index = comments.indexOf(commentLevel0);
            if (index >= 0 && !comments.get(index).replies.contains(comment))
                comments.get(index).replies.add(comment);
        }

        public void addComment(Comment comment) {
            comments.add(comment);
        }

        @Override
        public int compareTo(ItemComments another) {
            if (another.comments.isEmpty() && comments.isEmpty())
                return 0;
            if (comments.isEmpty())
                return 1;
            if (another.comments.isEmpty())
                return -1;
            // Arguments are swapped, reversing Comment's natural order.
            return another.comments.get(0).compareTo(comments.get(0));
        }
    }
}
