/*
 * A row of three tappable text tabs (newest, major, discussed) in which at most one tab is shown
 * selected and bold, with the row mirrored for right-to-left locales. init builds, tags and orders
 * the tabs. A tap goes through onClick to setPerspective, which stores the choice, repaints
 * through updateCheckedSelection and notifies the listener if one is set. The chosen perspective
 * is saved and restored across instance-state changes in a Bundle that also wraps the parent's
 * state.
 */
package com.elnovik.views;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;

public class PerspectivesView extends LinearLayout implements
        View.OnClickListener {
    /**
     * The current perspective constant, starting as newest; updateCheckedSelection highlights the
     * tab that matches it.
     */
    private int selectedPerspective;

    /**
     * For taps the userAction flag is true; otherwise it is whatever the caller of setPerspective
     * passed.
     */
    public interface OnPerspectiveChangedListener {
        void onPerspectiveChanged(int perspective, boolean userAction);
    }

    /**
     * first always holds newest, second major and third discussed, whatever their position on
     * screen.
     */
    private TextView first, second, third;
    private OnPerspectiveChangedListener listener;

    public PerspectivesView(Context context) {
        super(context);
        init();
    }

    public PerspectivesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PerspectivesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public PerspectivesView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);

        LayoutInflater inflater = LayoutInflater.from(getContext());

        boolean isHebrew = CommonUtilities.isRTL();

        selectedPerspective = Constants.PERSPECTIVE_NEWEST;

        // The three inflated views are identical, so the mirrored assignment only changes which
        // field names which object; the on-screen order comes from the addView calls below.
        for (int i = 0; i < 3; i++) {
            TextView item = (TextView) inflater.inflate(R.layout.summary_perspective, this, false);
            if (isHebrew) {
                if (i == 0)
                    third = item;
                if (i == 1)
                    second = item;
                if (i == 2)
                    first = item;
            } else {
                if (i == 0)
                    first = item;
                if (i == 1)
                    second = item;
                if (i == 2)
                    third = item;
            }
        }


        // onClick casts these tags back to Integer, so they must stay boxed int perspective
        // constants.
        first.setTag(Constants.PERSPECTIVE_NEWEST);
        second.setTag(Constants.PERSPECTIVE_MAJOR);
        third.setTag(Constants.PERSPECTIVE_DISCUESSED);

        first.setOnClickListener(this);
        second.setOnClickListener(this);
        third.setOnClickListener(this);

        first.setText(R.string.newest);
        second.setText(R.string.major);
        third.setText(R.string.discussed);

        first.setTextColor(ContextCompat.getColorStateList(getContext(),
                R.color.perspective_text_color));
        second.setTextColor(ContextCompat.getColorStateList(getContext(),
                R.color.perspective_text_color));
        third.setTextColor(ContextCompat.getColorStateList(getContext(),
                R.color.perspective_text_color));

        // The edge backgrounds follow the visual ends of the row: in RTL, first is placed at the
        // right end, so it takes the right-edge drawable and third takes the left.
        if (isHebrew) {
            first.setBackgroundDrawable(ContextCompat.getDrawable(getContext(),
                    R.drawable.perspectives_background_right));
        } else {
            first.setBackgroundDrawable(ContextCompat.getDrawable(getContext(),
                    R.drawable.perspectives_background_left));
        }
        second.setBackgroundDrawable(ContextCompat.getDrawable(getContext(),
                R.drawable.perspectives_background_center));
        if (isHebrew) {
            third.setBackgroundDrawable(ContextCompat.getDrawable(getContext(),
                    R.drawable.perspectives_background_left));
        } else {
            third.setBackgroundDrawable(ContextCompat.getDrawable(getContext(),
                    R.drawable.perspectives_background_right));
        }

        // In RTL the children are added as discussed, major, newest, so newest becomes the last
        // child; in LTR it is the first.
        if (isHebrew) {
            addView(third);
            addView(second);
            addView(first);
        } else {
            addView(first);
            addView(second);
            addView(third);
        }

        // Show only 2 tabs when the discussed perspective is disabled
        if (ElnoVikApplication.removeDiscussedPerspective()) {
            // third is still a field and updateCheckedSelection still updates it, but it is no
            // longer shown. second becomes the end tab, so its center background is replaced with
            // the end-edge drawable.
            removeView(third);

            if (isHebrew) {
                second.setBackgroundDrawable(ContextCompat.getDrawable(getContext(),
                        R.drawable.perspectives_background_left));
            } else {
                second.setBackgroundDrawable(ContextCompat.getDrawable(getContext(),
                        R.drawable.perspectives_background_right));
            }

        }

        // Highlights the default newest tab before any listener can be attached.
        updateCheckedSelection();
    }

    public OnPerspectiveChangedListener getListener() {
        return listener;
    }

    public void setListener(OnPerspectiveChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Reads back the Integer tag set in init.
        int type = (Integer) v.getTag();
        // Tapping the tab that is already selected returns here, so the listener hears of no
        // change.
        if (type == selectedPerspective)
            return;
        setPerspective(type, true);
    }

    /**
     * There is no equality check here, so a programmatic call notifies the listener even for the
     * current type; callListener is passed on as the listener's userAction flag.
     */
    public void setPerspective(int type, boolean callListener)
    {
        selectedPerspective = type;
        updateCheckedSelection();
        if (listener != null)
            listener.onPerspectiveChanged(type, callListener);
    }

    /**
     * Clears every tab and requests the normal style while keeping each tab's current typeface,
     * then selects and bolds the tab that matches. A value that matches no constant leaves every
     * tab unselected.
     */
    public void updateCheckedSelection()
    {
        first.setSelected(false);
        second.setSelected(false);
        third.setSelected(false);
        first.setTypeface(first.getTypeface(), Typeface.NORMAL);
        second.setTypeface(second.getTypeface(), Typeface.NORMAL);
        third.setTypeface(third.getTypeface(), Typeface.NORMAL);
        if (selectedPerspective == Constants.PERSPECTIVE_NEWEST) {
            first.setSelected(true);
            first.setTypeface(first.getTypeface(), Typeface.BOLD);
        }
        else if (selectedPerspective == Constants.PERSPECTIVE_MAJOR) {
            second.setSelected(true);
            second.setTypeface(second.getTypeface(), Typeface.BOLD);
        }
        else if (selectedPerspective == Constants.PERSPECTIVE_DISCUESSED) {
            third.setSelected(true);
            third.setTypeface(third.getTypeface(), Typeface.BOLD);
        }
    }

    public int getSelectedPerspective() {
        return selectedPerspective;
    }

    /**
     * Bundle keys for the selection and for the wrapped parent state.
     */
    private static final String BUNDLE_STATE_SELECTED_PERSPECTIVE = "selectedPerspective", BUNDLE_STATE_PARENT = "superState";

    /**
     * The framework only saves state for views that have an id, so the selection survives only if
     * this view has one.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(BUNDLE_STATE_PARENT, super.onSaveInstanceState());
        bundle.putInt(BUNDLE_STATE_SELECTED_PERSPECTIVE, selectedPerspective);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only a Bundle from onSaveInstanceState is unpacked; any other Parcelable goes to super
        // unchanged. A restore repaints the selection without calling the listener.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            selectedPerspective = bundle.getInt(BUNDLE_STATE_SELECTED_PERSPECTIVE);
            updateCheckedSelection();
            state = bundle.getParcelable(BUNDLE_STATE_PARENT);
        }
        super.onRestoreInstanceState(state);
    }

}
