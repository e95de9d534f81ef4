/*
 * Shows a dialog where the user accepts the comment terms and picks Facebook, Twitter or Google to
 * log in to comments. Pressing OK first requires the terms checkbox. It then either starts that
 * network's own login or, if the network is already logged in, passes it straight to
 * CommentsManager. A finished network login comes back through onLoggedIn, which continues with
 * the comments login. The CommentsManager listener closes the dialog on success or error. Both
 * listeners are registered in onCreate and must be removed in onDestroy, and the checkbox state
 * lives in the "comments_tos" preference.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.R;
import com.elnovik.model.LoginIdentity;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.social.SocialNetwork;
import com.elnovik.utilities.SharedPreference;

import java.util.ArrayList;

public class CommentLoginDialog extends DialogFragment implements SocialManager.SocialListener,
        CommentTOSDialog.TOSDialogListener {
    public static final String TAG = "CommentLogin";

    /**
     * Shared manager instances fetched in onCreate; this dialog registers itself and its comments
     * listener on them for its whole lifetime.
     */
    CommentsManager commentsManager;
    SocialManager socialManager;

    /**
     * View references assigned only in onCreateDialog, so they are null before the dialog is
     * built.
     */
    RadioGroup radioGroup;
    CheckBox TOSCheckBox;
    ProgressBar progressBar;

    /**
     * Stores the given state integer in the arguments under the key "state".
     */
    public static DialogFragment newInstance(int state) {
        Bundle bundle = new Bundle();
        bundle.putInt("state", state);
        CommentLoginDialog dialog = new CommentLoginDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Ends the dialog on any comments login outcome: success hides the spinner and dismisses, and
     * an error dismisses with no message regardless of its code.
     */
    private CommentsManager.CommentsListener commentsListener = new CommentsManager.BaseCommentListener() {
        @Override
        public void onLogin(boolean silentLogin, boolean forceLogin, ArrayList<LoginIdentity> identities) {
            progressBar.setVisibility(View.GONE);
            dismiss();
        }

        @Override
        public void onError(int errorCode, Object... args) {
            dismiss();
        }
    };


    /**
     * Listeners are added here rather than when the dialog is shown, so callbacks from a login
     * started earlier still reach this fragment; onDestroy undoes both.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        commentsManager = CommentsManager.getInstance(getActivity());
        commentsManager.addListener(commentsListener);
        socialManager = SocialManager.getInstance();
        socialManager.addSocialListener(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_comment_choose_network, null);

        String dialogTitle;
        dialogTitle = getString(R.string.choose_network);
        builder.setView(rootView).setTitle(dialogTitle);

        // Both buttons get null listeners here because the real handlers are attached in onShow,
        // which keeps a blocked OK press (terms not accepted) from closing the dialog.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, null);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        TOSCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox);
        // Each toggle is written to the preference immediately, so acceptance persists even if the
        // user cancels.
        TOSCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreference.writeBoolean("comments_tos", isChecked);
            }
        });

        final TextView tosText = (TextView) rootView.findViewById(R.id.tos_text);
        // Adds the underline flag to the existing paint flags so the terms text reads as a link
        // without losing its other flags.
        tosText.setPaintFlags(tosText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tosText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommentTOSDialog commentTOSDialog = new CommentTOSDialog();
                // Making this fragment the target lets the terms dialog reach this fragment's
                // TOSDialogListener, so onDismissed can resync the checkbox.
                commentTOSDialog.setTargetFragment(CommentLoginDialog.this, 0);
                commentTOSDialog.show(getActivity().getSupportFragmentManager(), "tos");
            }
        });

        radioGroup = (RadioGroup) rootView.findViewById(R.id.radio_networks);
        // Facebook is preselected so the OK handler always finds a checked network.
        radioGroup.check(R.id.radio_facebook);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Button views exist only once the dialog is shown, so text and click handlers are
                // set here instead of on the builder.
                setNegativeText(R.string.cancel);

                getDialog().setTitle(R.string.choose_network);
                final AlertDialog d = (AlertDialog) dialogInterface;
                Button negative = d.getButton(DialogInterface.BUTTON_NEGATIVE);
                negative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });
                Button positive = d.getButton(DialogInterface.BUTTON_POSITIVE);
                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Without agreement a snackbar anchored to the checkbox is shown and
                        // nothing else happens; the dialog stays open.
                        if(!TOSCheckBox.isChecked()){
                            Snackbar.make(TOSCheckBox, R.string.please_agree_tos, Snackbar.LENGTH_LONG).show();
                            return;
                        }
                        // For the chosen network: if it is not logged in, its login is started and
                        // the result arrives later via onLoggedIn; otherwise the comments login
                        // runs right away.
                        int checkedId = radioGroup.getCheckedRadioButtonId();
                        if (checkedId == R.id.radio_facebook) {
                            if (!socialManager.isFacebookLoggedIn()) {
                                socialManager.getFacebookSocial().login(CommentLoginDialog.this.getActivity());
                            } else {
                                commentsManager.login(socialManager.getFacebookSocial());
                            }
                        } else if (checkedId == R.id.radio_twitter) {
                            if (!socialManager.isTwitterLoggedInIn()) {
                                socialManager.getTwitterSocial().login(getActivity());
                            } else {
                                commentsManager.login(socialManager.getTwitterSocial());
                                showProgress();
                            }
                        } else if (checkedId == R.id.radio_google) {
                            if (!socialManager.isGoogleLoggedIn()) {
                                socialManager.getGoogleSocial().login(getActivity());
                            } else {
                                commentsManager.login(socialManager.getGoogleSocial());
                                showProgress();
                            }
                        }
                    }
                });
            }
        });
        return dialog;
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Must run only after the dialog is shown, since getButton returns the button view only at
     * that point.
     */
    private void setNegativeText(int id) {
        AlertDialog ad = (AlertDialog) getDialog();
        Button btn = ad.getButton(AlertDialog.BUTTON_NEGATIVE);
        btn.setText(getString(id));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Mirrors the registrations in onCreate so the shared managers stop calling into a
        // destroyed fragment.
        socialManager.removeSocialListener(this);
        commentsManager.removeListener(commentsListener);
    }

    /// Social Manager handler
    @Override
    public void onLoggedIn(SocialNetwork socialNetwork) {
        // A completed network login goes straight on to the comments login with that network, with
        // the spinner shown until the comments listener dismisses the dialog.
        commentsManager.login(socialNetwork);
        showProgress();
    }

    @Override
    public void onLoggedOut(SocialNetwork socialNetwork) {

    }

    @Override
    public void onError(SocialNetwork socialNetwork) {
        // Network errors leave the dialog open with the spinner hidden, so the user can pick a
        // network and retry.
        Snackbar.make(radioGroup, R.string.connection_error, Snackbar.LENGTH_LONG).show();
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result this fragment receives is passed to SocialManager together with
        // the host activity.
        SocialManager.getInstance().onActivityResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    public void onDismissed() {
        // Re-reads acceptance from CommentsManager after the terms dialog closes, so the checkbox
        // matches whatever was decided there.
        TOSCheckBox.setChecked(CommentsManager.isTOSAccepted());
    }
}
