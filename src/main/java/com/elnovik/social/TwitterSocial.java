/*
 * Implements SocialNetwork for Twitter on top of Twitter Kit. login starts authorization through
 * TwitterAuthClient, and the result completes only when onActivityResult is forwarded to the same
 * client. A successful login writes the token, secret and user name to SharedPreference and
 * notifies SocialManager listeners. Login state and tokens are read from TwitterCore's active
 * session, not from the stored preferences. The class can also build an OAuth Echo header for a
 * user lookup URL, and several interface methods are empty.
 */
package com.elnovik.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.auth.api.credentials.Credential;
import com.elnovik.model.LoginIdentity;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.OAuthSigning;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.Map;

public class TwitterSocial implements SocialNetwork
{

    private static final String TAG = TwitterSocial.class.getName();

    /**
     * authorize and onActivityResult have to go through this same client instance for a login to
     * finish.
     */
    private TwitterAuthClient mAuthClient = new TwitterAuthClient();
    /**
     * A failure is only logged; SocialManager.onError is not called.
     */
    private Callback<TwitterSession> callback = new Callback<TwitterSession>() {
        @Override
        public void success(Result<TwitterSession> result) {
            SharedPreference.writeString("twitter_token", result.data.getAuthToken().token);
            SharedPreference.writeString("twitter_secret", result.data.getAuthToken().secret);
            SharedPreference.writeString("twitter_user", result.data.getUserName());
            LogUtils.LOGI(TwitterSocial.TAG, "Logged in to Twitter successfully");
            // Listeners are notified only after the three preference values are written.
            SocialManager.getInstance().onLoggedIn(TwitterSocial.this);

        }

        @Override
        public void failure(TwitterException exception) {
            LogUtils.LOGI(TwitterSocial.TAG, "Error signing in to Twitter, make sure to override onActivityResult on the activity sign in is called");
            LogUtils.LOGE(TwitterSocial.TAG, exception.getMessage());
        }
    };

    public TwitterSocial() {
    }

    /**
     * The context must be an Activity, or the cast throws ClassCastException.
     */
    public void login(Context activity) {
        mAuthClient.authorize((Activity) activity, callback);
    }

    /**
     * Only the TwitterCore session is cleared; the values written to SharedPreference at login
     * stay. Listeners are notified either way.
     */
    public void logout(Context activity) {
        // Clear and reset Twitter auth Token
        TwitterCore.getInstance().logOut();
        SocialManager.getInstance().onLoggedOut(this);
    }

    public boolean isLoggedIn() {
        // With no session getAccessToken returns null and isEmpty(null) is true, so the check
        // stops early and never calls isExpired on a null token.
        return !TextUtils.isEmpty(getAccessToken()) && !TextUtils.isEmpty(getAccessToken()) && !getAuthToken().isExpired();
    }

    public String getAccessToken() {
        return getAuthToken() != null ? getAuthToken().token : null;
    }

    /**
     * Call only while logged in; with no active session, getAuthToken returns null and this throws
     * NullPointerException.
     */
    public String getAccessSecret() {
        return getAuthToken().secret;
    }

    /**
     * For example, userId "42" gives ".../users/show.json?user_id=42".
     */
    public String getAvatarURL(String userId) {
        return String.format("https://api.twitter.com/1.1/users/show.json?user_id=%1$s", userId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mAuthClient.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns null when TwitterCore has no active session.
     */
    private TwitterAuthToken getAuthToken() {
        TwitterSession userSession = TwitterCore.getInstance().getSessionManager().getActiveSession();
        return userSession != null ? userSession.getAuthToken() : null;
    }

    @Override
    public String getUsername() {
        // Returns "" when logged out.
        return isLoggedIn() ? TwitterCore.getInstance().getSessionManager().getActiveSession().getUserName() : "";
    }

    /**
     * Returns null when logged out. Otherwise it signs a GET of the avatar URL with the app config
     * and session token.
     */
    public String getAuthHeaderValue(String userId) {
        if (!SocialManager.getInstance().getTwitterSocial().isLoggedIn())
            return null;

        Map<String, String> oauthHeaders = new OAuthSigning(TwitterCore.getInstance().getAuthConfig(), TwitterCore.getInstance().getSessionManager().getActiveSession().getAuthToken())
                .getOAuthEchoHeaders("GET", getAvatarURL(userId), null);
        // The value of the second echo header is returned
        int i = 0;
        // Stays "" if the header map has fewer than two entries.
        String result = "";
        // The second entry in the map's iteration order is picked.
        for (Map.Entry<String, String> header : oauthHeaders.entrySet()) {
            if (i == 1) {
                result = header.getValue();
            }
            i++;
        }

        return result;
    }

    @Override
    public Credential getCredential(LoginIdentity loginIdentity)
    {
        // No Smart Lock credential is built for Twitter.
        return null;
    }

    @Override
    public String getNetworkName() {
        // This name must match the "Twitter" lookup in SocialManager.getSocialWithNetworkName.
        return "Twitter";
    }

    @Override
    public void loginSilently(Context context, String accountName) {

    }

    @Override
    public void share(Context c, String title, String status_url, String message) {

    }
}
