/*
 * Shows the user's point totals as three count-and-label lines once the base class delivers
 * profile data: editing points with the popular-tags label, commenting points with the upvotes
 * label, and reading points with the reading label.
 */
package com.elnovik.grow.userprofile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.utilities.UIUtils;

public class PointsBreakDownFragment extends BaseUserProfileFragment {

    private TextView taggingText;
    private TextView readingText;
    private TextView upvotesText;
    private boolean isCurrentUser;

    public PointsBreakDownFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment PointsBreakDownFragment.
     */
    public PointsBreakDownFragment newInstance(boolean isCurrentUser) {
        PointsBreakDownFragment fragment = new PointsBreakDownFragment();
        Bundle args = new Bundle();
        args.putBoolean("isCurrentUser", isCurrentUser);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments, isCurrentUser stays false.
            isCurrentUser = getArguments().getBoolean("isCurrentUser");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_user_porfile_points, container, false);

        // The three text views must be set here before data arrives, since the hook writes to
        // them.
        taggingText = (TextView) v.findViewById(R.id.tags_pts);
        readingText = (TextView) v.findViewById(R.id.comments_pts);
        upvotesText = (TextView) v.findViewById(R.id.upvotes_pts);
        return v;
    }

    @Override
    void onUserProfileDataReady() {
        super.onUserProfileDataReady();

        // A null profile leaves the texts as the layout defines them.
        if (userProfile == null) return;

        String tags = getString(R.string.popular_tags);
        String upvotes = getString(R.string.comment_upvotes);
        String reading = getString(R.string.reading_articles);

        // All three lines use the same styling arguments, true and 1.5f, so they render alike and
        // differ only in count and label.
        taggingText.setText(UIUtils.getCountAndTextSpannable(userProfile.editingPoints, tags, true, 1.5f));
        upvotesText.setText(UIUtils.getCountAndTextSpannable(userProfile.commentingPoints, upvotes, true, 1.5f));
        readingText.setText(UIUtils.getCountAndTextSpannable(userProfile.readingPoints, reading, true, 1.5f));

    }
}
