/*
 * A checkable TextView whose checked flag drives both its look and its drawable state. setChecked
 * switches the text colour, shows an add icon only while unchecked, tints the compound drawables
 * to the new text colour, and refreshes the drawable state so state_checked selectors update.
 */
package com.elnovik.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elnovik.R;
import com.elnovik.utilities.UIUtils;

/**
 * Follow toggle for the unique topic of an item: shows the topic name, checked while the topic is followed.
 */
public class UniqueTopicView extends TextView implements Checkable {
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private String uniqueTopic;
    private boolean checked;

    public UniqueTopicView(Context context) {
        super(context);
    }

    public UniqueTopicView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getUniqueTopic() {
        return uniqueTopic;
    }

    public void setUniqueTopic(String uniqueTopic) {
        this.uniqueTopic = uniqueTopic;
        setText(uniqueTopic);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        setTextColor(ContextCompat.getColor(getContext(), checked ? R.color.accent : R.color.dark_gray));
        // Passing null removes the left drawable, so a followed topic shows no add icon.
        setCompoundDrawablesWithIntrinsicBounds(checked ? null : ContextCompat.getDrawable(getContext(), R.drawable.ic_add), null, null, null);
        // The tint reads the text colour set just above, so this call must stay after
        // setTextColor.
        UIUtils.tintDrawables(this, getCurrentTextColor());
        refreshDrawableState();
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so that mergeDrawableStates has room to add state_checked.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
