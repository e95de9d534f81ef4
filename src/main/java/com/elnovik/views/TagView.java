/*
 * A chip that shows a tag's name and count, outlined in the tag colour and filled with it when the
 * user voted. A tag from the catalogue is resolved lazily by ownTag and cached in the tag field,
 * while initForArticle sets that field directly. bind applies the visuals and hides the view when
 * no tag is available. A click hands the listener a new Tag, built from the view's tag and stamped
 * with the current item id.
 */
package com.elnovik.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.extras.TagsManager;
import com.elnovik.model.Tag;
import com.elnovik.utilities.CommonUtilities;

/**
 * A tag chip: the tag name and its vote count, filled with the tag colour when the user voted it.
 * The views tag1..tag5 stand for the five tags of the catalogue in order; any other TagView shows the
 * tag given to {@link #initForArticle(long, boolean, Tag)}.
 */
public class TagView extends LinearLayout implements View.OnClickListener {
    private final TextView nameText;
    private final TextView countText;
    private Tag tag;
    private long itemId;
    private TagsManager.TagsActionsListener listener;

    public TagView(Context context) {
        this(context, null);
    }

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = CommonUtilities.getSizeInDp(context, 6);
        setPadding(padding * 2, padding, padding * 2, padding);
        nameText = new TextView(context);
        countText = new TextView(context);
        countText.setPadding(padding, 0, 0, 0);
        addView(nameText);
        addView(countText);
        setOnClickListener(this);
    }

    private int catalogueIndex() {
        int id = getId();
        if (id == R.id.tag1) return 0;
        if (id == R.id.tag2) return 1;
        if (id == R.id.tag3) return 2;
        if (id == R.id.tag4) return 3;
        if (id == R.id.tag5) return 4;
        return -1;
    }

    private Tag ownTag() {
        // The catalogue tag is fetched only while none is cached; if tags cannot be shown yet, the
        // lookup is retried on the next call.
        if (tag == null && catalogueIndex() >= 0 && TagsManager.canShowTags()) {
            tag = TagsManager.getTag(catalogueIndex());
        }
        return tag;
    }

    public boolean associatedWithTag(Tag other) {
        Tag own = ownTag();
        return own != null && own.equals(other);
    }

    public void init(long itemId, int count, boolean voted) {
        this.itemId = itemId;
        bind(ownTag(), count, voted);
    }

    public void initForArticle(long itemId, boolean voted, Tag mostVotedTag) {
        this.itemId = itemId;
        this.tag = mostVotedTag;
        bind(mostVotedTag, mostVotedTag.getCount(), voted);
    }

    private void bind(Tag tag, int count, boolean voted) {
        if (tag == null) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        // The colour is chosen in order: the tag's own colour if it is non-zero, then the
        // catalogue colour, then gray.
        int color = tag.getColor() != 0 ? tag.getColor()
                : TagsManager.canShowTags() ? TagsManager.colorOf(tag) : Color.GRAY;
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(CommonUtilities.getSizeInDp(getContext(), 16));
        background.setStroke(CommonUtilities.getSizeInDp(getContext(), 1), color);
        background.setColor(voted ? color : Color.TRANSPARENT);
        setBackground(background);
        nameText.setText(tag.getName());
        nameText.setTextColor(voted ? Color.WHITE : color);
        // A count of zero or below hides the count view instead of showing "0".
        countText.setText(count > 0 ? String.valueOf(count) : "");
        countText.setVisibility(count > 0 ? VISIBLE : GONE);
        if (voted) {
            countText.setTextColor(Color.WHITE);
        }
        // The selected state records the vote, and setCountTextColor reads it.
        setSelected(voted);
    }

    public void setCountTextColor(int color) {
        // A voted chip keeps its white count text over the filled background; only unvoted chips
        // take the given colour.
        if (!isSelected()) {
            countText.setTextColor(color);
        }
    }

    public void setListener(TagsManager.TagsActionsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        Tag own = ownTag();
        if (listener != null && own != null) {
            // The listener receives the item id both as an argument and stamped on the new Tag.
            Tag voted = new Tag(own);
            voted.setItemId(itemId);
            listener.onItemTagged(itemId, voted);
        }
    }
}
