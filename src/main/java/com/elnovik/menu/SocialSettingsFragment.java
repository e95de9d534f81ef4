/*
 * Shows the settings screen for comments: sign in or out, a "commenting as" label, a nickname
 * editor, a button that clears blocked users, and two switches stored in SharedPreference. The
 * shared CommentsManager and SocialManager are fetched in onCreate, and the view is inflated and
 * wired in onCreateView. Comment events arrive through commentsListener, which is registered from
 * onStart to onStop. Those events update the label and button or open the TOS, login or identity
 * dialogs. The SocialManager listener is added in onCreateView and removed in onDestroy.
 */
package com.elnovik.menu;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.R;
import com.elnovik.fragments.ChooseIdentityDialog;
import com.elnovik.fragments.CommentChangeDisplayNameDialog;
import com.elnovik.fragments.CommentLoginDialog;
import com.elnovik.fragments.CommentTOSDialog;
import com.elnovik.model.LoginIdentity;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.social.SocialNetwork;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.SharedPreference;

import java.util.ArrayList;

public class SocialSettingsFragment extends Fragment implements SocialManager.SocialListener
{

    private View fragment;
    private TextView mCommentAsText;
    private ColorStateList csl;
    private TextView loginButton;
    private Animation extra_zoom_in_animation;
    private CommentsManager commentsMgr;
    private SocialManager mSocialManager;
    private TextView clearBlockedUsers;
    private ImageView mEditNickName;
    private SwitchCompat mCommentsSwitch, mEnableReplyNotificaion;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // CommentsManager is built from the activity context, which is attached by the time
        // onCreate runs.
        commentsMgr = CommentsManager.getInstance(getActivity());
        mSocialManager = SocialManager.getInstance();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // With no parent passed, the root's layout_* attributes from the layout file are not
        // applied.
        fragment = inflater.inflate(R.layout.fragment_tab_social, null);
        // Lets SocialManager report errors through onError below; it is unregistered in onDestroy.
        mSocialManager.addSocialListener(this);
        initViews();
        return fragment;
    }

    private void initViews()
    {
        loginButton = (TextView) fragment.findViewById(R.id.login_button);
        // The text matches the login state when the view is built; the click handler and onLogin
        // change it later.
        if (CommentsManager.isLoggedIn())
        {
            loginButton.setText(R.string.signout);
        } else
        {
            loginButton.setText(R.string.signin);
        }
        loginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A signed-out user gets the login dialog, and its result arrives in
                // commentsListener.onLogin. A signed-in user is logged out at once, and the label
                // and button are reset here without waiting for any callback.
                if (!CommentsManager.isLoggedIn())
                {
                    new CommentLoginDialog().show(getFragmentManager(), "CommentLogin");
                } else
                {
                    commentsMgr.logout();
                    mCommentAsText.setVisibility(View.GONE);
                    loginButton.setText(R.string.signin);
                }


            }
        });

        // This is looked up after the login click listener is set, which is fine because that
        // listener reads it only when clicked.
        mCommentAsText = (TextView) fragment.findViewById(R.id.comment_as);
        mEditNickName = (ImageView) fragment.findViewById(R.id.edit_nickname);
        mEditNickName.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new CommentChangeDisplayNameDialog().show(getFragmentManager(), "change_dis");
            }
        });

        clearBlockedUsers = (TextView) fragment.findViewById(R.id.clear_blocked_users);
        clearBlockedUsers.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                commentsMgr.clearBlockedUsersList();
                // The snackbar is anchored on the clicked view itself.
                Snackbar.make(clearBlockedUsers, R.string.done, Snackbar.LENGTH_LONG).show();
            }
        });

        extra_zoom_in_animation = AnimationUtils.loadAnimation(getActivity(), R.anim.extra_zoom_in_animation);
        mCommentsSwitch = (SwitchCompat) fragment.findViewById(R.id.enable_comments);
        mEnableReplyNotificaion = (SwitchCompat) fragment.findViewById(R.id.reply_notifications);

        // The listeners are attached before the stored states are restored below. When a restored
        // value differs from the switch's initial state, setChecked calls the listener, which
        // writes the same value back.
        mCommentsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                SharedPreference.writeBoolean("comments_ena", isChecked);
            }
        });

        mEnableReplyNotificaion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                SharedPreference.writeBoolean("comments_reply_not", isChecked);
                // Turning the switch off also unregisters reply notifications; turning it on only
                // stores the flag.
                if (!isChecked)
                {
                    commentsMgr.unregisterForReplyNotification();
                }
            }
        });

        // Both settings default to true when nothing is stored.
        mCommentsSwitch.setChecked(SharedPreference.readBoolean("comments_ena", true));
        mEnableReplyNotificaion.setChecked(SharedPreference.readBoolean("comments_reply_not", true));

        // This must run last because it needs mCommentAsText, which is looked up above.
        updateCommentAsText();
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent)
    {
        super.onActivityResult(requestCode, responseCode, intent);
    }

    @Override
    public void onError(SocialNetwork socialNetwork)
    {
        // Every SocialManager error shows the same connection message, whatever the network.
        Snackbar.make(mCommentAsText, R.string.connection_error, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Pairs with addSocialListener in onCreateView.
        mSocialManager.removeSocialListener(this);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // While the fragment is stopped, comment events neither open dialogs nor touch views;
        // removeListener in onStop ends the registration.
        commentsMgr.addListener(commentsListener);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        commentsMgr.removeListener(commentsListener);
    }

    /**
     * Extends BaseCommentListener and overrides four of its callbacks.
     */
    private CommentsManager.CommentsListener commentsListener = new CommentsManager.BaseCommentListener()
    {
        @Override
        public void onError(int errorId, Object... args)
        {
            // Maps each known error code to a response: the TOS dialog, the login dialog, a ban
            // notice, or a generic retry message. Any other code is ignored.
            if (errorId == Constants.Errors.ERROR_TOS_NOT_ACCEPTED)
            {
                new CommentTOSDialog().show(getFragmentManager(), "tos");
            } else if (errorId == Constants.Errors.ERROR_NOT_LOGGED_IN)
            {
                new CommentLoginDialog().show(getFragmentManager(), "CommentLogin");
            } else if (errorId == Constants.Errors.ERROR_USER_BANNED)
            {
                // The ban notice appears only when the first argument is a Long; otherwise nothing
                // is shown.
                if (args[0] != null && args[0] instanceof Long)
                {
                    // The Long is formatted by DateTimeUtil and inserted into the banned message.
                    String banTime = DateTimeUtil.getBanTime((Long) args[0]);
                    Snackbar.make(mCommentAsText, getString(R.string.banned, banTime),
                            Snackbar.LENGTH_LONG).show();
                }
            } else if (errorId == Constants.Errors.ERROR_UNKNOWN)
            {
                Snackbar.make(mCommentAsText, R.string.error_try_again_later, Snackbar.LENGTH_LONG)
                        .show();
            }
        }

        @Override
        public void onLogin(boolean silently, boolean isUserLogin, ArrayList<LoginIdentity> loginIdentities)
        {
            // Only an explicit user login gets the confirmation snackbar and, further down, the
            // identity chooser.
            if (isUserLogin)
            {
                Snackbar.make(mCommentAsText, R.string.logged_in, Snackbar.LENGTH_LONG).show();
            }
            // For the "AndroidDevice" network the label shows the anonymous nickname.
            // updateCommentAsText below overwrites it while the comments switch is on.
            if (CommentsManager.getNetworkName().equals("AndroidDevice"))
            {
                mCommentAsText
                        .setText(getString(R.string.commenting_as, CommentsManager.getAnonymousNickname()));
            }
            // After a silent login the button text is left as it was.
            if (!CommentsManager.isLoggedInSilently())
            {
                loginButton.setText(R.string.signout);
            }
            if (mCommentsSwitch.isChecked())
                updateCommentAsText();
            // The chooser opens only for a user login that returned at least one identity. It uses
            // the activity's fragment manager, while the other dialogs here use
            // getFragmentManager().
            if (isUserLogin && loginIdentities != null && !loginIdentities.isEmpty())
            {
                ChooseIdentityDialog chooseIdentityDialog = ChooseIdentityDialog.newInstance(loginIdentities);
                chooseIdentityDialog.show(getActivity().getSupportFragmentManager(), "choose_identity");
            }
        }

        @Override
        public void onLoginIdentityChosen(LoginIdentity loginIdentity, boolean usingSmartLock)
        {
            super.onLoginIdentityChosen(loginIdentity, usingSmartLock);
            // The tag check stops a second TOS dialog from opening when one, for example from
            // ERROR_TOS_NOT_ACCEPTED, is already showing.
            if (getFragmentManager().findFragmentByTag("tos") == null && !CommentsManager.isTOSAccepted())
            {
                CommentTOSDialog tOSDialog = new CommentTOSDialog();
                tOSDialog.show(getFragmentManager(), "tos");
            }
        }

        @Override
        public void onDisplayNameChanged(String mNewDisplayName)
        {
            // Only the anonymous "AndroidDevice" label shows a nickname, so name changes on other
            // networks leave the label alone.
            if (CommentsManager.getNetworkName().equals("AndroidDevice"))
            {
                mCommentAsText
                        .setText(getString(R.string.commenting_as, CommentsManager.getAnonymousNickname()));
            }
        }
    };

    /**
     * When logged out the label is hidden. For "AndroidDevice" it shows the stored "comments_an"
     * nickname, or an empty string if none is stored. Google, Facebook and Twitter get localized
     * names; any other network name, such as "Example", is inserted unchanged.
     */
    private void updateCommentAsText()
    {
        if (CommentsManager.isLoggedIn())
        {
            mCommentAsText.setVisibility(View.VISIBLE);
            if (CommentsManager.getNetworkName().equals("AndroidDevice"))
            {
                mCommentAsText.setText(getString(R.string.signed_in_anonymously,
                        SharedPreference.readString("comments_an", "")));
            } else
            {
                String commentsNetwork = CommentsManager.getNetworkName();
                if ("Google".equals(commentsNetwork))
                {
                    commentsNetwork = getString(R.string.google);
                } else if ("Facebook".equals(commentsNetwork))
                {
                    commentsNetwork = getString(R.string.facebook);
                } else if ("Twitter".equals(commentsNetwork))
                {
                    commentsNetwork = getString(R.string.twitter);
                }
                mCommentAsText.setText(getString(R.string.signed_in_with, commentsNetwork));
            }
        } else
        {
            mCommentAsText.setVisibility(View.GONE);
        }
    }

    /**
     * Login state comes from commentsListener, so these SocialManager callbacks do nothing.
     */
    @Override
    public void onLoggedIn(SocialNetwork socialNetwork)
    {
    }

    @Override
    public void onLoggedOut(SocialNetwork socialNetwork)
    {
    }

}
