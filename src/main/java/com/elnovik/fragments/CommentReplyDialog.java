/*
 * Shows a dialog for replying to one comment, with the parent's text and avatar above an input
 * field, the user's avatar and a send icon. The post data and the parent comment travel as
 * Parcelable arguments set by newInstance and are read back in onCreateDialog. Sending valid text
 * fills the post data with the parent and message, passes it to CommentsManager.reply and
 * dismisses. If no parent arrives, an error toast is shown and the dialog is dismissed.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.elnovik.R;
import com.elnovik.model.Comment;
import com.elnovik.social.CommentPostData;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageLoader;

public class CommentReplyDialog extends DialogFragment {

    CommentsManager commentsMgr;
    /**
     * Both values are restored from the arguments each time the dialog is built, so they survive
     * recreation.
     */
    private CommentPostData postData;
    private Comment parent;

    private ImageView sendComment;
    private EditText editComment;

    public static DialogFragment newInstance(CommentPostData postData, Comment parent) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("bundle_comment_postdata", postData);
        bundle.putParcelable("bundle_comment", parent);
        CommentReplyDialog dialog = new CommentReplyDialog();
        dialog.setArguments(bundle);
        return dialog;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        commentsMgr = CommentsManager.getInstance(getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_reply_comment, null);

        postData = getArguments().getParcelable("bundle_comment_postdata");

        parent = getArguments().getParcelable("bundle_comment");
        String dialogTitle = null;
        // A missing parent cannot be replied to; the toast and dismiss run, and the builder still
        // returns a dialog that has no content view.
        if (parent != null) {
            dialogTitle = getString(R.string.reply_to, parent.getDisplayName());

            final TextView textView = (TextView) rootView.findViewById(R.id.text_comment);
            ImageView avatarImageView = (ImageView) rootView.findViewById(R.id.avatar);
            textView.setText(parent.getBody());
            // Adds 8 dp of bottom padding, converted to pixels for the current screen, between the
            // quoted text and what follows.
            textView.setPadding(0, 0, 0, CommonUtilities.getSizeInDp(getActivity(), 8));
            ImageLoader imageLoader = new ImageLoader(getActivity());
            imageLoader.loadAvatar(avatarImageView, parent);


            builder.setView(rootView).setTitle(dialogTitle);

            editComment = (EditText) rootView.findViewById(R.id.edit_input);
            sendComment = (ImageView) rootView.findViewById(R.id.input_send);
            // Send starts disabled and the watcher below re-evaluates it on every edit: typing "a"
            // enables it, and deleting back to empty disables it again.
            sendComment.setEnabled(false);

            editComment.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    sendComment.setEnabled(s.length() > 0);
                }
            });
            editComment.setHint(R.string.enter_reply);

            ImageView avatar = (ImageView) rootView.findViewById(R.id.enter_comment_avatar);
            imageLoader.loadUserAvatar(avatar);

            sendComment.setOnClickListener(v -> {
                String commentMsg = editComment.getText().toString();
                // The manager checks the text against the post id; when the check fails nothing is
                // sent and the dialog stays open.
                if (commentsMgr.isValidComment(commentMsg, postData.id)) {

                    // The argument post data object itself is updated with the parent and text
                    // before being handed to reply.
                    postData.parent = parent;
                    postData.comment = commentMsg;
                    commentsMgr.reply(postData);
                    dismiss();
                }
            });

        } else {
            Toast.makeText(getActivity(), R.string.error_try_again_later, Toast.LENGTH_SHORT).show();
            dismiss();
        }
        return builder.create();
    }


}
