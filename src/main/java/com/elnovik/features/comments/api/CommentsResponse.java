/*
 * Gson target of get_comments; comments stays null if the reply omits it.
 */
package com.elnovik.features.comments.api;

import com.elnovik.model.Comment;

import java.util.List;

public class CommentsResponse {
    public List<Comment> comments;
}
