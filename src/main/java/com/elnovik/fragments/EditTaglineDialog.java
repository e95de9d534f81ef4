/*
 * Edits the user's tagline in a dialog pre-filled from its "tagline" argument. The positive button
 * stays enabled only while the text is 1 to 100 characters. Its click handler is attached in
 * onShow, so pressing it does not auto-dismiss the dialog, which instead waits for
 * UserProfileManager.updateUserTagline. Success pushes the new tagline to the host activity when
 * it is a UserProfileActivity, hides the keyboard and dismisses; failure shows a connection-error
 * snackbar and leaves the dialog open.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.R;
import com.elnovik.UserProfileActivity;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.TaskListener;

public class EditTaglineDialog extends DialogFragment {

    public static final String TAG = "EditTaglineDialog";

    private EditText editTagline;

    UserProfileManager userProfileManager;

    /**
     * Null or empty taglines are not stored, so onShow reads null and setText shows empty text,
     * which leaves OK disabled.
     */
    public static EditTaglineDialog newInstance(String tagline) {
        Bundle args = new Bundle();
        if (!TextUtils.isEmpty(tagline)) {
            args.putString("tagline", tagline);
        }
        EditTaglineDialog fragment = new EditTaglineDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Uses editTagline's window token, so it must run after onCreateDialog.
     */
    public void hideKeyboard() {
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(editTagline.getWindowToken(), 0);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateDialog, so the manager is ready for the click handler.
        userProfileManager = UserProfileManager.getInstance(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_change_tagline, null);
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, null);
        editTagline = (EditText) dialogView.findViewById(R.id.change_tagline);

        editTagline.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit re-runs validation on the positive button.
                updatePositiveButton();
            }
        });
        builder.setView(dialogView);
        builder.setTitle(R.string.tagline_hint);
        // The null listener keeps the default button in place; onShow replaces its click handling.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                hideKeyboard();
            }
        });

        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                String tagline = "";
                if (getArguments() != null) {
                    tagline = getArguments().getString("tagline");
                }
                // The watcher is already attached, so this setText also sets the button state for
                // the initial text.
                editTagline.setText(tagline);
                // The button only exists once the dialog is shown, which is why this wiring waits
                // for onShow.
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The text is captured at click time; the success callback passes this
                        // same value to the activity.
                        final String tagline = editTagline.getText().toString();
                        ((AlertDialog) dialog).setTitle(getString(R.string.please_wait));
                        userProfileManager.updateUserTagline(tagline, new TaskListener<String>() {
                            @Override
                            public void onSuccess(String profileUrl) {
                                updateTaglineOnActivity();
                                hideKeyboard();
                                EditTaglineDialog.this.dismiss();
                            }

                            private void updateTaglineOnActivity() {
                                // A host of another type makes the cast throw; the catch swallows
                                // it, so success still hides the keyboard and dismisses.
                                try {
                                    // update wherever used
                                    UserProfileActivity userProfileActivity = (UserProfileActivity) EditTaglineDialog.this.getActivity();
                                    userProfileActivity.updateTagline(tagline);
                                } catch (Throwable ignored) {
                                }
                            }

                            @Override
                            public void onError() {
                                // Only a message is shown; the dialog stays open for another try.
                                Snackbar.make(editTagline, R.string.connection_error, Snackbar.LENGTH_LONG).show();
                            }
                        });
                    }
                });
            }
        });

        return dialog;
    }

    private void updatePositiveButton() {
        final boolean validTagline = isValidTagline();
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(validTagline);
    }

    private boolean isValidTagline() {
        String tagline = editTagline.getText().toString();
        // Example: an empty string fails, 100 characters pass and 101 fail.
        return !TextUtils.isEmpty(tagline) && tagline.length() <= 100;
    }
}
