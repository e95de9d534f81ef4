/*
 * Shows a single-line field prefilled with the current anonymous nickname. OK passes the trimmed
 * text to CommentsManager.changeDisplayName, and cancel discards the edit.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.elnovik.R;
import com.elnovik.social.CommentsManager;

/**
 * Edits the display name used for comments (CommentsManager.changeDisplayName).
 */
public class CommentChangeDisplayNameDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText editName = new EditText(getActivity());
        editName.setSingleLine(true);
        editName.setText(CommentsManager.getAnonymousNickname());

        // The text is trimmed before sending, so "  Ann  " becomes "Ann"; an all-space entry
        // arrives as an empty string, and this dialog checks nothing further.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.change_display_name)
                .setView(editName)
                .setPositiveButton(R.string.ok, (dialog, which) ->
                        CommentsManager.getInstance(getActivity()).changeDisplayName(editName.getText().toString().trim()))
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
