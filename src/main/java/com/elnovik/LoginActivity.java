/*
 * Shows a screen that either links the current comments identity to a social network account or
 * signs in through one. The "login_activity_action_type" intent extra picks the mode, and link
 * mode is the default. onCreate chooses a LoginDelegate, registers listeners with SocialManager,
 * CommentsManager and SmartLockHelper, and wires three network rows. A row click goes to the
 * delegate, which either starts that network's own login or, if the user is already logged in,
 * asks CommentsManager to link or log in. A successful network login re-enters the delegate
 * through onLoggedIn, and the comments results come back through commentsListener.
 */
package com.elnovik;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.fragments.ChooseIdentityDialog;
import com.elnovik.fragments.CommentTOSDialog;
import com.elnovik.model.LoginIdentity;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SmartLockHelper;
import com.elnovik.social.SocialManager;
import com.elnovik.social.SocialNetwork;
import com.elnovik.utilities.SharedPreference;

import java.util.ArrayList;

public class LoginActivity extends AppCompatActivity implements SocialManager.SocialListener, CommentTOSDialog.TOSDialogListener {

    /**
     * Mode values read from the intent extra; getDelegate treats any value other than ACTION_LINK,
     * including ACTION_SIGNUP, as sign-in.
     */
    public static final int ACTION_LINK = 0x01;
    public static final int ACTION_SIGNUP = 0x02;

    private CheckBox TOSCheckBox;
    Toolbar mToolbar;
    SocialManager socialManager;
    CommentsManager commentsManager;
    ProgressBar progressBar;
    /**
     * Assigned in onCreate before any listener is registered, so callbacks that use it find it
     * set.
     */
    LoginDelegate delegate;

    /**
     * Reacts only to save actions: an error shows a toast but still finishes, and any state except
     * STATE_PENDING_RESULT ends the screen. For example, STATE_FINISH_ERROR produces the toast and
     * then doFinish.
     */
    private SmartLockHelper.SmartLockListener smartLockListener = new SmartLockHelper.SmartLockListener() {
        @Override
        public void onStateChanged(int action, int state) {
            if(action == SmartLockHelper.ACTION_SAVE){
                if(state == SmartLockHelper.STATE_FINISH_ERROR){
                    Toast.makeText(LoginActivity.this, R.string.error_save_smartlock, Toast.LENGTH_LONG).show();
                }

                if(state != SmartLockHelper.STATE_PENDING_RESULT){
                    doFinish();
                }
            }
        }
    };

    /**
     * Hides the spinner and returns RESULT_OK to the caller before closing; this is the sign-in
     * success exit.
     */
    public void doFinish(){
        progressBar.setVisibility(View.GONE);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * One listener serves both modes: login and link results are forwarded to the delegate, while
     * failures are handled here for either mode.
     */
    CommentsManager.CommentsListener commentsListener = new CommentsManager.BaseCommentListener() {

        @Override
        public void onError(int error, Object... params) {
            super.onError(error, params);
            Snackbar.make(TOSCheckBox, R.string.error_try_again_later, Snackbar.LENGTH_LONG).show();

            // progressBar is only assigned after this listener is registered in onCreate, so it is
            // checked before use.
            if(progressBar != null){
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onLogin(boolean silently, boolean isUserLogin, ArrayList<LoginIdentity> loginIdentities) {
            delegate.onLogin(silently, isUserLogin, loginIdentities);
        }

        @Override
        public void onIdentityLinked(String currentIdentityId, String newlyLinkedIdentityId) {
            delegate.onIdentityLinked(currentIdentityId, newlyLinkedIdentityId);
        }

        @Override
        public void onLoginIdentityChosen(LoginIdentity identity, boolean viaSmartLock) {
            super.onLoginIdentityChosen(identity, viaSmartLock);
            // the Smart Lock save step, whose end (smartLockListener) finishes the screen
            SocialNetwork social = SocialManager.getInstance().getSocialWithNetworkName(identity.networkName);
            // Passes a null credential when the identity came from Smart Lock itself or its
            // network name matches no known network; otherwise it passes that network's credential
            // for the identity.
            SmartLockHelper.saveCredential(LoginActivity.this, viaSmartLock || social == null ? null : social.getCredential(identity));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link_account);
        Bundle bd = getIntent().getExtras();
        // A missing key falls back to ACTION_LINK.
        int action = bd.getInt("login_activity_action_type", ACTION_LINK);
        delegate = getDelegate(action);
        commentsManager = CommentsManager.getInstance(this);
        // These three registrations are undone in onDestroy and must stay paired with those
        // removals.
        commentsManager.addListener(commentsListener);
        SmartLockHelper.addListener(smartLockListener);

        socialManager = SocialManager.getInstance();
        socialManager.addSocialListener(this);

        progressBar = (ProgressBar) findViewById(R.id.progress);

        mToolbar = getToolbar();
        setSupportActionBar(mToolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TOSCheckBox = (CheckBox) findViewById(R.id.checkbox);
        // Stores the tick state under "comments_tos" on every change, so unticking writes false as
        // well.
        TOSCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPreference.writeBoolean("comments_tos", isChecked);
            }
        });

        // The terms row is hidden in link mode, or when acceptance is already recorded; the
        // sign-in check below accepts either the box or that stored acceptance.
        if(action == ACTION_LINK || CommentsManager.isTOSAccepted()){
            findViewById(R.id.tos_container).setVisibility(View.GONE);
        }

        TextView textView = (TextView) findViewById(R.id.tos_text);
        // ORs the underline flag into the existing flags so other paint flags are kept.
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                CommentTOSDialog dialog = new CommentTOSDialog();
                // When the dialog is dismissed, onDismissed re-syncs the checkbox.
                dialog.show(getSupportFragmentManager(), "tos");
            }
        });

        ((TextView)findViewById(R.id.title)).setText(delegate.getTitle());
        ((TextView)findViewById(R.id.desc)).setText(delegate.getDescription());
        ((TextView)findViewById(R.id.subtitle)).setText(delegate.getSubtitle());

        ViewGroup facebookContainer = (ViewGroup) findViewById(R.id.facebook_container);
        ViewGroup twitterContainer = (ViewGroup) findViewById(R.id.twitter_container);
        ViewGroup googleContainer = (ViewGroup) findViewById(R.id.google_container);

        // Each container carries its SocialNetwork as a tag, which lets the single click listener
        // below recover the network from the clicked view.
        facebookContainer.setTag(socialManager.getFacebookSocial());
        twitterContainer.setTag(socialManager.getTwitterSocial());
        googleContainer.setTag(socialManager.getGoogleSocial());

        final TextView facebookButton = (TextView) findViewById(R.id.link_facebook);
        final TextView twitterButton = (TextView) findViewById(R.id.link_twitter);
        final TextView googleButton = (TextView) findViewById(R.id.link_gplus);

        // Button labels differ per mode: link mode formats "link with <network>", and sign-in mode
        // picks a fixed string per network.
        facebookButton.setText(delegate.getActionStringForNetwork(socialManager.getFacebookSocial()));
        twitterButton.setText(delegate.getActionStringForNetwork(socialManager.getTwitterSocial()));
        googleButton.setText(delegate.getActionStringForNetwork(socialManager.getGoogleSocial()));

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast relies on the tags set above; only those three containers get this
                // listener.
                SocialNetwork network = (SocialNetwork) view.getTag();
                delegate.onSocialNetworkClick(network);
            }
        };

        facebookContainer.setOnClickListener(onClickListener);
        twitterContainer.setOnClickListener(onClickListener);
        googleContainer.setOnClickListener(onClickListener);
    }

    /**
     * Returns a link delegate only for ACTION_LINK; every other value, including unknown ones,
     * gets sign-in.
     */
    private LoginDelegate getDelegate(int action) {
        if(action == ACTION_LINK){
            return new LinkDelegate();
        } else {
            return new SignInDelegate();
        }
    }

    /**
     * Looks up the toolbar lazily, caches it, and installs it as the action bar on the first
     * lookup. It returns null if the layout has no toolbar view.
     */
    protected Toolbar getToolbar() {
        if (mToolbar == null) {
            mToolbar = (Toolbar) findViewById(R.id.toolbar);
            if (mToolbar != null) {
                setSupportActionBar(mToolbar);
            }
        }
        return mToolbar;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // The home/up arrow behaves exactly like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result, whatever its request code, to SocialManager along with this
        // activity.
        SocialManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onLoggedIn(SocialNetwork socialNetwork) {
        delegate.onSocialLogin(socialNetwork);
    }

    /**
     * The spinner is only shown after a network login succeeds or when the user is already logged
     * in, so there is nothing to undo on logout.
     */
    @Override
    public void onLoggedOut(SocialNetwork socialNetwork) {

    }

    /**
     * Network errors are ignored here; comments-level errors are handled in
     * commentsListener.onError.
     */
    @Override
    public void onError(SocialNetwork socialNetwork) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listeners added in onCreate, so the managers stop calling back into a
        // destroyed screen.
        socialManager.removeSocialListener(this);
        commentsManager.removeListener(commentsListener);
        SmartLockHelper.removeListener(smartLockListener);
    }

    /* Comments TOS Dismissed handler */
    @Override
    public void onDismissed() {
        // Mirrors the stored terms acceptance into the checkbox after the terms dialog closes.
        TOSCheckBox.setChecked(CommentsManager.isTOSAccepted());
    }

    /**
     * Per-mode strategy that supplies the header texts and button labels and decides how clicks
     * and login or link results are handled.
     */
    private abstract static class LoginDelegate {

        public abstract void onLogin(boolean silently, boolean isUserLogin, ArrayList<LoginIdentity> loginIdentities);

        public abstract void onSocialLogin(SocialNetwork network);
        public abstract void onSocialNetworkClick(SocialNetwork socialNetwork);

        public abstract String getTitle();
        public abstract String getDescription();
        public abstract String getSubtitle();

        public abstract String getActionStringForNetwork(SocialNetwork network);

        public abstract void onIdentityLinked(String id, String name);
    }

    /**
     * Link mode ignores comments-login results and finishes when the link completes.
     */
    private class LinkDelegate extends LoginDelegate {

        @Override
        public void onLogin(boolean silently, boolean isUserLogin, ArrayList<LoginIdentity> loginIdentities) {

        }

        @Override
        public void onSocialLogin(final SocialNetwork network) {
            progressBar.setVisibility(View.VISIBLE);
            commentsManager.linkAnonymousIdentity(network);
        }

        @Override
        public void onSocialNetworkClick(SocialNetwork socialNetwork) {
            // Links immediately if the network session already exists; otherwise it starts the
            // network login, and onLoggedIn performs the link afterwards.
            if(socialNetwork.isLoggedIn()){
                progressBar.setVisibility(View.VISIBLE);
                commentsManager.linkAnonymousIdentity(socialNetwork);
            }else {
                socialNetwork.login(LoginActivity.this);
            }
        }

        @Override
        public String getTitle() {
            String currentDisplayName = CommentsManager.getCurrentDisplayName();
            // Formats the current display name into the title string.
            return getString(R.string.account_link_title, currentDisplayName);
        }

        @Override
        public String getDescription() {
            return getString(R.string.account_link_desc);
        }

        @Override
        public String getSubtitle() {
            return getString(R.string.account_link_subtitle);
        }

        @Override
        public String getActionStringForNetwork(SocialNetwork network) {
            // Uppercases the formatted label using the default locale.
            return getString(R.string.link_with, network.getNetworkName()).toUpperCase();
        }

        @Override
        public void onIdentityLinked(String id, String name) {
            // Finishes directly, without the RESULT_OK that doFinish sets.
            finish();
        }
    }

    /**
     * Sign-in mode requires terms acceptance and may let the user choose among returned identities
     * before finishing.
     */
    private class SignInDelegate extends LoginDelegate {

        @Override
        public void onLogin(boolean silently, boolean isUserLogin, ArrayList<LoginIdentity> loginIdentities) {

            // The "logged in" snackbar appears only for a user login, not for other login results.
            if(isUserLogin){
                Snackbar.make(progressBar, R.string.logged_in, Snackbar.LENGTH_LONG).show();
            }

            progressBar.setVisibility(View.GONE);


            // A user login that returns at least one identity opens the chooser. The choice
            // reaches onLoginIdentityChosen, then the Smart Lock save, then doFinish. A null or
            // empty list, or a non-user login, closes the screen at once.
            if(isUserLogin && (loginIdentities != null && !loginIdentities.isEmpty())) {
                ChooseIdentityDialog dialog = ChooseIdentityDialog.newInstance(loginIdentities);
                dialog.show(getSupportFragmentManager(), "choose_identity");
            }else {
                LoginActivity.this.finish();
            }
        }

        @Override
        public void onSocialLogin(SocialNetwork network) {
            commentsManager.login(network);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onSocialNetworkClick(SocialNetwork socialNetwork) {
            // Blocks sign-in only when the box is unticked and no acceptance is stored; either one
            // alone is enough to continue.
            if (!TOSCheckBox.isChecked() &&
                    !CommentsManager.isTOSAccepted()) {
                Snackbar.make(TOSCheckBox, R.string.please_agree_tos, Snackbar.LENGTH_LONG).show();
                return;
            }

            // Mirrors link mode: if already logged in, it logs in to comments now; otherwise
            // onSocialLogin does so after the network login.
            if (socialNetwork.isLoggedIn()) {
                progressBar.setVisibility(View.VISIBLE);
                commentsManager.login(socialNetwork);
            } else {
                socialNetwork.login(LoginActivity.this);
            }
        }

        @Override
        public String getTitle() {
            return getString(R.string.sign_in_title);
        }

        @Override
        public String getDescription() {
            return getString(R.string.sign_in_desc);
        }

        @Override
        public String getSubtitle() {
            return getString(R.string.sign_in_subtitle);
        }

        @Override
        public String getActionStringForNetwork(SocialNetwork network) {

            // Matches on the exact network name; any name other than "Google" or "Twitter" gets
            // the Facebook label.
            if("Google".equals(network.getNetworkName())) {
                return getString(R.string.gplus_login);
            }else if("Twitter".equals(network.getNetworkName())) {
                return getString(R.string.twitter_login);
            }else {
                return getString(R.string.facebook_login);
            }
        }

        @Override
        public void onIdentityLinked(String id, String name) {

        }
    }
}
