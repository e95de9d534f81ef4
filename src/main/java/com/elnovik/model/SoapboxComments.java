/*
 * Comment list whose flatten sorts a copy of the top-level comments by their natural order, then
 * concatenates each comment's own flatten result into flatted and returns it.
 */
package com.elnovik.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SoapboxComments extends BaseCommentsModel {
    List<Comment> comments;

    public SoapboxComments() {
        this(new ArrayList<Comment>());
    }

    public SoapboxComments(List<Comment> comments) {
        // A null list becomes empty, so flatten never meets null.
        this.comments = comments != null ? comments : new ArrayList<Comment>();
    }

    @Override
    protected List<Comment> flatten() {
        flatted = new ArrayList<>();
        // Sorting a copy leaves comments in the order it was given.
        List<Comment> orderList = new ArrayList<>(comments);
        Collections.sort(orderList);
        for (Comment top : orderList) {
            flatted.addAll(top.flatten());
        }
        return flatted;
    }
}
