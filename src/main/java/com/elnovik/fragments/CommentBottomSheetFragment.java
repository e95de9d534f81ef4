/*
 * Shows a bottom sheet of actions for one comment, passed as a parcelable argument. Taps are
 * routed to a listener taken from the parent fragment or the hosting activity. The layout, the
 * comment and a wrapping listener go to CommentsManager.updateBottomSheetVisibilities. Report,
 * block, reply and delete are forwarded and then close the sheet, while vote, avatar and expand do
 * nothing here.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.elnovik.R;
import com.elnovik.features.comments.CommentViewActionListener;
import com.elnovik.model.Comment;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.CommentActionListenerProvider;
import com.elnovik.utilities.UIUtils;

/**
 * Bottom sheet with the actions of a comment (delete for own comments, report/block for others).
 */
public class CommentBottomSheetFragment extends BottomSheetDialogFragment {

    public static CommentBottomSheetFragment newInstance(Comment comment) {
        Bundle args = new Bundle();
        args.putParcelable("bundle_comment", comment);

        CommentBottomSheetFragment fragment = new CommentBottomSheetFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setupDialog(final Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        final Comment comment = getArguments().getParcelable("bundle_comment");
        View view = View.inflate(getContext(), R.layout.soapbox_bottom_sheet, null);
        dialog.setContentView(view);
        LinearLayout bottomSheetLayout = view.findViewById(R.id.bottom_sheet);
        // Tinting runs before the listener check, so the rows look the same even when no listener
        // is found.
        UIUtils.tintAllTextViews(bottomSheetLayout, ContextCompat.getColor(getContext(), R.color.comment_actions_default));

        final CommentViewActionListener listener = getListener();
        // Without a listener, updateBottomSheetVisibilities is skipped, so the sheet shows but its
        // rows are never wired to anything.
        if (listener == null) {
            return;
        }
        // Each forwarding callback passes the comment on first and then dismisses, so a single tap
        // both acts and closes the sheet.
        CommentsManager.getInstance(getContext()).updateBottomSheetVisibilities(bottomSheetLayout, comment, new CommentViewActionListener() {
            @Override
            public void onReportPressed(Comment c) {
                listener.onReportPressed(c);
                dismiss();
            }

            @Override
            public void onBlockPressed(Comment c) {
                listener.onBlockPressed(c);
                dismiss();
            }

            @Override
            public void onReplyPressed(Comment c) {
                listener.onReplyPressed(c);
                dismiss();
            }

            @Override
            public void onDeletePressed(Comment c) {
                listener.onDeletePressed(c);
                dismiss();
            }

            // Voting, avatar and expand are not actions of this sheet, so these do nothing and
            // leave it open.
            @Override
            public void onVotePressed(Comment c, int commentType, boolean vote) {
            }

            @Override
            public void onAvatarPressed(Comment c) {
            }

            @Override
            public void onExpandPressed(Comment c) {
            }
        });
    }

    /**
     * The parent fragment is checked first, so a providing parent wins over a providing activity;
     * returns null when neither provides a listener.
     */
    private CommentViewActionListener getListener() {
        if (getParentFragment() instanceof CommentActionListenerProvider) {
            return ((CommentActionListenerProvider) getParentFragment()).provideCommentsListener();
        } else if (getActivity() instanceof CommentActionListenerProvider) {
            return ((CommentActionListenerProvider) getActivity()).provideCommentsListener();
        }
        return null;
    }
}
