/*
 * Login screen for the comments feature, with three social-network buttons, a terms-of-service
 * checkbox, a progress bar and a description line. A tap on a network button is blocked until the
 * terms are accepted. After that, if the network has no session yet, its own login is started and
 * the result comes back through onLoggedIn; otherwise CommentsManager.login runs at once. Results
 * from CommentsManager arrive in commentsListener, which hides the progress bar, may reload the
 * host's avatar and may offer an identity choice. Both managers come from getInstance, so the
 * listeners registered in onCreate are removed in onDestroy.
 */
package com.elnovik.fragments;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.CreateUserProfileActivity;
import com.elnovik.R;
import com.elnovik.model.LoginIdentity;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.social.SocialNetwork;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.SharedPreference;

import java.util.ArrayList;

/**
 * This fragment contains the UI to login.
 */
public class LoginFragment extends Fragment implements View.OnClickListener, SocialManager.SocialListener, CommentTOSDialog.TOSDialogListener {
    /**
     * Containers for the three network buttons; loginFacebook also anchors the Snackbars shown
     * after login or on a network error.
     */
    private View loginFacebook;
    private View loginTwitter;
    private View loginGoogle;
    private SocialManager mSocialManager;
    private ProgressBar progressBar;
    private TextView descriptionText;
    private CommentsManager mCommentManager;
    /**
     * Created in onCreate and used by startUserProfileActivity to delay its work; onDestroy clears
     * its queue.
     */
    private Handler handler;
    private CheckBox TOSCheckBox;
    private TextView TOSText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers with both shared managers for the whole fragment lifetime; onDestroy
        // unregisters these same objects.
        mCommentManager = CommentsManager.getInstance(getActivity());
        mCommentManager.addListener(commentsListener);
        mSocialManager = SocialManager.getInstance();
        mSocialManager.addSocialListener(this);
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login, container, false);
        progressBar = (ProgressBar) v.findViewById(R.id.progress);
        progressBar.setVisibility(View.GONE);
        descriptionText = (TextView) v.findViewById(R.id.desc);
        TOSCheckBox = ((CheckBox) v.findViewById(R.id.checkbox));
        // Each toggle is saved at once under comments_tos, including a change made by onDismissed
        // through setChecked.
        TOSCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreference.writeBoolean("comments_tos", isChecked);
            }
        });

        TOSText = (TextView) v.findViewById(R.id.tos_text);
        // ORs the underline flag into the existing paint flags so the other flags are kept.
        TOSText.setPaintFlags(TOSText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        TOSText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommentTOSDialog tosDialog = new CommentTOSDialog();
                // With this fragment as the target, the dialog can call back onDismissed, which
                // resyncs the checkbox.
                tosDialog.setTargetFragment(LoginFragment.this, 0);
                tosDialog.show(getActivity().getSupportFragmentManager(), "tos");
            }
        });

        loginFacebook = v.findViewById(R.id.login_facebook_container);
        loginTwitter = v.findViewById(R.id.login_twitter_container);
        loginGoogle = v.findViewById(R.id.login_google_container);
        loginFacebook.setOnClickListener(this);
        loginTwitter.setOnClickListener(this);
        loginGoogle.setOnClickListener(this);
        descriptionText.setText(getString(R.string.login_fragment_desc));
        return v;
    }

    @Override
    public void onClick(View v) {
        // A tap goes ahead if the box is ticked now or acceptance was stored earlier; otherwise it
        // shows a prompt and stops. For example, an unticked box with isTOSAccepted() true still
        // passes.
        if (!TOSCheckBox.isChecked() && !CommentsManager.isTOSAccepted()) {
            Snackbar.make(TOSCheckBox, R.string.please_agree_tos, Snackbar.LENGTH_LONG).show();
            return;
        }
        if (v.getId() == R.id.login_facebook_container) {
            // With no session yet, this starts the network login and returns without showing
            // progress; SocialManager later calls onLoggedIn, which finishes the comments login.
            if (!mSocialManager.isFacebookLoggedIn()) {
                mSocialManager.getFacebookSocial().login(getActivity());
                return;
            } else {
                // A network session already exists, so this goes straight to the comments login
                // and shows progress until commentsListener hides it.
                mCommentManager.login(mSocialManager.getFacebookSocial());
                progressBar.setVisibility(View.VISIBLE);
            }
        } else if (v.getId() == R.id.login_twitter_container) {
            if (!mSocialManager.isTwitterLoggedInIn()) {
                mSocialManager.getTwitterSocial().login(getActivity());
                return;
            } else {
                mCommentManager.login(mSocialManager.getTwitterSocial());
                progressBar.setVisibility(View.VISIBLE);
            }
        } else if (v.getId() == R.id.login_google_container) {
            if (!mSocialManager.isGoogleLoggedIn()) {
                mSocialManager.getGoogleSocial().login(getActivity());
                return;
            } else {
                mCommentManager.login(mSocialManager.getGoogleSocial());
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onLoggedIn(SocialNetwork socialNetwork) {
        // Second half of the no-session path from onClick: the network login finished, so the
        // comments login starts now.
        mCommentManager.login(socialNetwork);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoggedOut(SocialNetwork socialNetwork) {

    }

    /**
     * Handles CommentsManager results for the login calls made by this fragment.
     */
    private CommentsManager.CommentsListener commentsListener = new CommentsManager.BaseCommentListener() {
        @Override
        public void onLogin(boolean silently, boolean isUserLogin, ArrayList<LoginIdentity> loginIdentities) {
            if (isUserLogin) {
                // The confirmation appears only when isUserLogin is true; the progress bar below
                // is hidden in every case.
                Snackbar.make(loginFacebook, R.string.logged_in, Snackbar.LENGTH_LONG).show();
            }
            progressBar.setVisibility(View.GONE);
            if (getActivity() instanceof CreateUserProfileActivity) {
                ((CreateUserProfileActivity) getActivity()).loadAvatar();
            }
            // Identity choice is offered only for a user login with a non-null, non-empty identity
            // list.
            if (isUserLogin && loginIdentities != null && !loginIdentities.isEmpty()) {
                ChooseIdentityDialog dialog = ChooseIdentityDialog.newInstance(loginIdentities);
                dialog.show(getActivity().getSupportFragmentManager(), "choose_identity");
            }
        }

        @Override
        public void onError(int errorCode, Object... params) {
            // A ban message is shown only when the first parameter is a Long, which
            // DateTimeUtil.getBanTime turns into text; this branch leaves the progress bar as it
            // is.
            if (errorCode == Constants.Errors.ERROR_USER_BANNED) {
                if (params[0] != null && params[0] instanceof Long) {
                    String banningTimeText = DateTimeUtil.getBanTime((Long) params[0]);
                    Snackbar.make(descriptionText, getString(R.string.banned, banningTimeText), Snackbar.LENGTH_LONG).show();
                }
            }
            // Only ERROR_UNKNOWN hides the progress bar; the terms and not-logged-in errors open a
            // dialog instead.
            if (errorCode == Constants.Errors.ERROR_UNKNOWN) {
                Snackbar.make(descriptionText, R.string.error_try_again_later, Snackbar.LENGTH_LONG).show();
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            } else if (errorCode == Constants.Errors.ERROR_TOS_NOT_ACCEPTED) {
                CommentTOSDialog tosDialog = new CommentTOSDialog();
                tosDialog.show(getFragmentManager(), "tos");
            } else if (errorCode == Constants.Errors.ERROR_NOT_LOGGED_IN) {
                new CommentLoginDialog().show(getFragmentManager(), "CommentLogin");
            }
        }
    };

    @Override
    public void onError(SocialNetwork socialNetwork) {
        Snackbar.make(loginFacebook, R.string.unknown_error, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops the shared managers from calling into a destroyed fragment. Clearing
        // the handler drops a pending startUserProfileActivity runnable, which would otherwise
        // call getActivity() after destroy.
        mSocialManager.removeSocialListener(this);
        mCommentManager.removeListener(commentsListener);
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * After 500 ms, finishes the host activity with a slide transition and starts the user profile
     * screen built by CommonUtilities.
     */
    public void startUserProfileActivity() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getActivity().overridePendingTransition(R.anim.slide_in_from_right_animation, R.anim.slide_out_to_right_animation);
                getActivity().finish();
                startActivity(CommonUtilities.generateUserProfileIntent(getActivity()));
            }
        }, 500);
    }

    @Override
    public void onDismissed() {
        // Runs after the terms dialog closes and mirrors the stored acceptance in the checkbox.
        TOSCheckBox.setChecked(CommentsManager.isTOSAccepted());
    }
}
