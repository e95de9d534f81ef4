/*
 * Holds references to the views shared by soapbox rows, looked up once when the row view is
 * created. A view whose ID is absent from the inflated layout leaves its field null.
 * BaseSoapboxListModel null-checks the optional ones (title, avatar, expand, mailbox, image,
 * typeIcon, customQuestionAction, extrasCount) but uses container, metadata and the action views
 * directly.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;

public abstract class BaseSoapboxViewHolder extends RecyclerView.ViewHolder {
    public TextView title;
    public ImageView avatar;
    public ViewGroup container;
    public TextView metadata;
    public TextView extrasCount;
    public TextView comments;
    public TextView voteCount;
    public ImageView upVote;
    public ImageView downVote;
    public ImageView expand;
    public TextView customQuestionAction;
    public View divider;
    public TextView mailbox;
    public ImageView image;
    public ImageView typeIcon;

    /**
     * Link preview card views; BaseSoapboxListModel does not bind them.
     */
    public CardView ogCard;
    public ViewGroup ogContainer;
    public TextView ogTitle;
    public TextView ogBody;
    public TextView ogSource;
    public ImageView ogCover;

    public BaseSoapboxViewHolder(View v) {
        super(v);

        // findViewById returns null for an ID the layout lacks, so fields for views a layout omits
        // stay null.
        container = (ViewGroup) v.findViewById(R.id.container);
        avatar = (ImageView) v.findViewById(R.id.image_avatar);
        title = (TextView) v.findViewById(R.id.text_title);
        expand = (ImageView) v.findViewById(R.id.action_expand);
        metadata = (TextView) v.findViewById(R.id.text_metadata);
        extrasCount = (TextView) v.findViewById(R.id.text_extras_count);
        comments = (TextView) v.findViewById(R.id.action_comments);
        voteCount = (TextView) v.findViewById(R.id.action_vote_count);
        upVote = (ImageView) v.findViewById(R.id.action_up_vote);
        downVote = (ImageView) v.findViewById(R.id.action_down_vote);
        customQuestionAction = (TextView) v.findViewById(R.id.action_for_question);
        divider = v.findViewById(R.id.divider);
        mailbox = (TextView) v.findViewById(R.id.text_mailbox);
        image = (ImageView) v.findViewById(R.id.link_image);
        typeIcon = (ImageView) v.findViewById(R.id.image_type);
        ogCard = (CardView) v.findViewById(R.id.og_card);
        ogContainer = (ViewGroup) v.findViewById(R.id.og_container);
        ogTitle = (TextView) v.findViewById(R.id.og_title);
        ogBody = (TextView) v.findViewById(R.id.og_body);
        ogSource = (TextView) v.findViewById(R.id.og_source);
        ogCover = (ImageView) v.findViewById(R.id.og_cover);
    }

}
