/*
 * Keeps a comment thread as one flat list that a subclass builds through flatten(), a list of
 * comments the local user added, and a filtered copy produced by a CommentsManager. New user
 * comments go to the top of the flat list, and replies go directly after their parent, so the
 * returned indexes are positions in that list. Removing a comment takes its whole flattened
 * subtree out of the flat and filtered lists. getComment(long), addUserReply,
 * addCachedUserComments and filter read flatted without a null check, so assureFlatten or
 * getAllComments has to run first.
 */
package com.elnovik.model;

import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.Predicate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class BaseCommentsModel {
    // flattened list of all comments
    List<Comment> flatted;
    /**
     * Comments posted by the local user through addUserComment or addUserReply; created lazily.
     */
    List<Comment> userComments;
    /**
     * Copy of flatted made by filter; stays null until filter runs.
     */
    List<Comment> filtered;
    public boolean didFilter;

    public List<Comment> getAllComments() {
        if (flatted == null) {
            flatted = new ArrayList<>();
        }
        return flatted;
    }

    public List<Comment> getAllCommentsFiltered() {
        return filtered;
    }

    /**
     * Returns null for a missing or empty list; any other out-of-range position makes get throw.
     */
    public Comment getComment(int commentPos) {
        if (flatted == null || flatted.isEmpty())
            return null;
        return flatted.get(commentPos);
    }

    public Comment getCommentFiltered(int pos) {
        if (filtered == null || filtered.isEmpty())
            return null;
        return filtered.get(pos);
    }

    public Comment getComment(long commentId) {
        for (int i = 0; i < flatted.size(); i++) {
            Comment comment = flatted.get(i);
            if (comment.getId() == commentId)
                return comment;
        }
        return null;
    }

    /**
     * The comment is inserted at index 0, so unless an equal comment already sits there, the
     * returned index is 0.
     */
    public int addUserComment(Comment comment) {
        if (userComments == null) {
            userComments = new ArrayList<>();
        }
        if (flatted == null) {
            flatted = new ArrayList<>();
        }
        flatted.add(0, comment);
        userComments.add(comment);
        return flatted.indexOf(comment);
    }

    public List<Comment> getUserComments() {
        return userComments;
    }

    /**
     * Entries missing from flatted are appended at its end; entries already present are removed
     * from the caller's list, and i steps back so the element that shifted into slot i is still
     * checked. Matching uses equals.
     */
    public void addCachedUserComments(List<Comment> cachedUserComments) {
        if (cachedUserComments == null || cachedUserComments.isEmpty()) {
            return;
        }
        for (int i = 0; i < cachedUserComments.size(); i++) {
            if (!flatted.contains(cachedUserComments.get(i))) {
                flatted.add(cachedUserComments.get(i));
                LogUtils.LOGD(CommentsManager.TAG, "Added a cached user comments");
            } else {
                cachedUserComments.remove(i);
                i--;
                LogUtils.LOGD(CommentsManager.TAG, "User comment existed, will be removed from cache");
            }
        }
    }

    protected abstract List<Comment> flatten();

    /**
     * Runs flatten only the first time, so later calls keep user-added comments already in the
     * list.
     */
    public void assureFlatten() {
        if (flatted == null)
            flatted = flatten();
    }

    /**
     * Links the reply to its parent in both directions and inserts it right after the parent in
     * flatted, so the newest reply comes first among the parent's replies.
     */
    public int addUserReply(Comment comment, Comment commentReplying) {
        comment.setParent(commentReplying);
        if (commentReplying.replies == null) {
            commentReplying.replies = new ArrayList<>();
        }
        commentReplying.replies.add(comment);
        if (userComments == null) {
            userComments = new ArrayList<>();
        }
        userComments.add(comment);
        flatted.add(findReplyPosition(commentReplying), comment);
        return flatted.indexOf(comment);
    }

    /**
     * E.g. a parent at index 4 gives 5; a parent absent from flatted gives -1 + 1 = 0, the top of
     * the list.
     */
    protected int findReplyPosition(Comment commentReplying) {
        return flatted.indexOf(commentReplying) + 1;

    }

    /**
     * Only the filtered list is changed; the result sums count() of every removed item.
     */
    public int remove(Predicate<Comment> predicate) {
        int count = 0;
        Iterator<Comment> iterator = filtered.iterator();
        while (iterator.hasNext()) {
            Comment item = iterator.next();
            if (predicate.apply(item)) {
                iterator.remove();
                count += item.count();
            }
        }
        return count;
    }

    /**
     * Removes everything comment.flatten() returns from the flat and filtered lists, but only the
     * comment itself from userComments; returns comment.count(), or 0 for null.
     */
    public int remove(Comment comment) {
        int length = 0;
        if (comment != null) {
            length = comment.count();
            if (userComments == null) {
                userComments = new ArrayList<>();
            }
            userComments.remove(comment);
            List<Comment> replies = comment.flatten();
            if (flatted != null) {
                flatted.removeAll(replies);
            }
            if (filtered != null) {
                filtered.removeAll(replies);
            }
        }
        return length;
    }

    public void filter(CommentsManager manager, int type) {
        // Copies flatted so the manager's removals leave the full list intact; flatted must be
        // non-null.
        filtered = new ArrayList<>(flatted);
        didFilter = manager.filterComments(filtered, type);
    }

    public int getFilteredSize() {
        return filtered == null || filtered.isEmpty() ? 0 : filtered.size();
    }

    /**
     * Author ids are matched with equals on the comment's id, so a comment with a null author id
     * throws; a model with no flat list yet returns an empty result.
     */
    public List<Comment> filterWithAuthorNetworkId(String networkId) {
        ArrayList<Comment> result = new ArrayList<>();
        for (Comment comment : getAllComments()) {
            if(comment.getAuthorNetworkID().equals(networkId))
                result.add(comment);
        }
        return result;
    }
}
