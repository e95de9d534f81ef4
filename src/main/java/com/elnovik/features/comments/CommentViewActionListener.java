/*
 * Implemented by the screen that hosts comment rows. Each method receives the tapped comment, and
 * onVotePressed also gets the comment type and the vote direction.
 */
package com.elnovik.features.comments;

import com.elnovik.model.Comment;

/**
 * UI callbacks of a comment row.
 */
public interface CommentViewActionListener {

    void onReportPressed(Comment comment);

    void onBlockPressed(Comment comment);

    void onReplyPressed(Comment comment);

    void onDeletePressed(Comment comment);

    void onVotePressed(Comment comment, int commentType, boolean vote);

    void onAvatarPressed(Comment comment);

    void onExpandPressed(Comment comment);
}
