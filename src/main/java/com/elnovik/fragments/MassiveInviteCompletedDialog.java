/*
 * Dialog shown when an invite challenge is completed: it shows the installs count from its
 * arguments and, for anonymous or silent comment users, offers to migrate that account to a social
 * network. A network tap either starts that network's login or, when a session exists, calls
 * CommentsManager.migrate directly. After a fresh login, SocialManager calls onLoggedIn, which
 * migrates. loginListener is built in onCreateDialog and registered in onActivityCreated; it
 * reports a migration success or offers a retry on failure. Activity results are forwarded to all
 * three networks so their login flows can finish.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.R;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.social.SocialNetwork;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.UIUtils;

public class MassiveInviteCompletedDialog extends DialogFragment implements SocialManager.SocialListener, View.OnClickListener {
    public static final String TAG = "com.elnovik.fragments.MassiveInviteCompletedDialog";
    SocialManager socialManager;
    CommentsManager commentsManager;
    /**
     * Assigned in onCreateDialog; the same instance is added in onActivityCreated and removed in
     * onDestroy.
     */
    private CommentsManager.BaseCommentListener loginListener;

    /**
     * The installs count travels in the arguments Bundle, so it is kept with the fragment;
     * onCreateDialog reads it back under the same key.
     */
    public static MassiveInviteCompletedDialog newInstance(long installsObtained) {
        MassiveInviteCompletedDialog dialog = new MassiveInviteCompletedDialog();
        Bundle extras = new Bundle();
        extras.putLong("installs_obtained", installsObtained);
        dialog.setArguments(extras);
        return dialog;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        socialManager = SocialManager.getInstance();
        socialManager.addSocialListener(this);
        commentsManager = CommentsManager.getInstance(getContext());
        // Registers with both shared managers; onDestroy removes both listeners.
        commentsManager.addListener(loginListener);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_massive_invite_completed, null);

        TextView title = (TextView) v.findViewById(R.id.header_title);
        final TextView subtitle = (TextView) v.findViewById(R.id.header_subtitle);
        final View migrateContainer = v.findViewById(R.id.migrate_container);
        TextView warning = (TextView) v.findViewById(R.id.warning_text);
        TextView signIn = (TextView) v.findViewById(R.id.sign_in_text);

        v.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        warning.setText(R.string.massive_invite_migrate_warning);
        signIn.setText(R.string.massive_invite_migrate_sign_in);

        // The return value is discarded; the code below uses only CommentsManager's static
        // queries.
        CommentsManager.getInstance(getContext());
        // Migration is offered only to anonymous or silent accounts. For everyone else, the
        // container is hidden and the header gets 24 of padding at top and bottom.
        if (CommentsManager.isLoggedInAnonymously() || CommentsManager.isLoggedInSilently()) {
            migrateContainer.setVisibility(View.VISIBLE);
            initSocialNetworksUI(v);
        } else {
            View topContainer = (View) subtitle.getParent();
            UIUtils.setPaddingTop(topContainer, 24);
            UIUtils.setPaddingBottom(topContainer, 24);
            migrateContainer.setVisibility(View.GONE);
        }
        // Without a login, the title is formatted with an empty name.
        String displayName = CommentsManager.isLoggedIn() ? CommentsManager.getCurrentDisplayName() : "";
        // getLong gives 0 when the key is missing, and the value is boxed to Long for the format
        // arguments.
        Long installsObtained = getArguments().getLong("installs_obtained");
        title.setText(getString(R.string.massive_dialog_completed_title, displayName));
        subtitle.setText(getString(R.string.massive_dialog_completed_subtitle, installsObtained, getString(R.string.app_name)));
        builder.setView(v);
        // Captures v so the Snackbars below attach to the dialog's own view.
        loginListener = new CommentsManager.BaseCommentListener() {
            @Override
            public void onError(int errorCode, final Object... params) {
                if (errorCode == Constants.Errors.ERROR_MIGRATE) {
                    Snackbar.make(v, R.string.unknown_error, Snackbar.LENGTH_LONG).setAction(R.string.retry, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Retry runs only when the error's first parameter is the
                            // SocialNetwork whose migration failed.
                            if (params[0] instanceof SocialNetwork) {
                                commentsManager.migrate((SocialNetwork) params[0]);
                            }
                        }
                    }).show();
                }
            }

            @Override
            public void onMigrate(SocialNetwork socialNetwork) {
                // Returns early once the fragment is detached, because getString needs an attached
                // context.
                if (!isAdded()) {
                    return;
                }
                Snackbar.make(v, getString(R.string.migration_succeeded, socialNetwork.getNetworkName()), Snackbar.LENGTH_LONG).show();
            }
        };
        return builder.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void initSocialNetworksUI(View v) {
        View facebookLogin = v.findViewById(R.id.login_facebook_container);
        View twitterLogin = v.findViewById(R.id.login_twitter_container);
        View googleLogin = v.findViewById(R.id.login_google_container);
        facebookLogin.setOnClickListener(this);
        twitterLogin.setOnClickListener(this);
        googleLogin.setOnClickListener(this);
    }

    @Override
    public void onLoggedIn(SocialNetwork socialNetwork) {
        // Completes the path where the tap first had to start a network login.
        commentsManager.migrate(socialNetwork);
    }

    @Override
    public void onLoggedOut(SocialNetwork socialNetwork) {

    }

    @Override
    public void onError(SocialNetwork socialNetwork) {
    }

    @Override
    public void onClick(View v) {
        // For each network: with no session, start its login and let onLoggedIn migrate; with a
        // session, migrate now.
        if (v.getId() == R.id.login_facebook_container) {
            if (!socialManager.isFacebookLoggedIn()) {
                socialManager.getFacebookSocial().login(getActivity());
            } else {
                commentsManager.migrate(socialManager.getFacebookSocial());
            }
        } else if (v.getId() == R.id.login_twitter_container) {
            if (!socialManager.isTwitterLoggedInIn()) {
                socialManager.getTwitterSocial().login(getActivity());
            } else {
                commentsManager.migrate(socialManager.getTwitterSocial());
            }
        } else if (v.getId() == R.id.login_google_container) {
            if (!socialManager.isGoogleLoggedIn()) {
                socialManager.getGoogleSocial().login(getActivity());
            } else {
                commentsManager.migrate(socialManager.getGoogleSocial());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to all three networks, with no check of which one started the login.
        socialManager.getFacebookSocial().onActivityResult(requestCode, resultCode, data);
        socialManager.getTwitterSocial().onActivityResult(requestCode, resultCode, data);
        socialManager.getGoogleSocial().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        socialManager.removeSocialListener(this);
        commentsManager.removeListener(loginListener);
    }
}
