/*
 * Implements SocialNetwork on top of the Facebook SDK. login registers this object as the
 * LoginManager callback, but results arrive only after the host activity forwards its
 * onActivityResult into the shared CallbackManager. On success the token is saved in
 * SharedPreference. The profile is then checked against an optional expected id, and SocialManager
 * is told either onLoggedIn, or onError after a logout. share needs setShareCallback to have been
 * called first, and it also routes through the same CallbackManager.
 */
package com.elnovik.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.auth.api.credentials.Credential;
import com.elnovik.model.LoginIdentity;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

import java.util.Arrays;
import java.util.List;

public class FacebookSocial implements SocialNetwork, FacebookCallback<LoginResult> {

    FacebookCallback<Sharer.Result> mShareCallback;

    private static final String TAG = FacebookSocial.class.getName();
    /**
     * One manager per instance serves both the login callback and the share dialog callback.
     * onActivityResult must feed it for either one to fire.
     */
    CallbackManager mCallbackManager;
    /**
     * Set only by loginSilently. When it is non-empty, a login that yields a different profile id
     * is rejected. It is cleared once a profile has been handled and on error.
     */
    String expectedNetworkId;

    public FacebookSocial() {
        mCallbackManager = CallbackManager.Factory.create();
    }

    @Override
    public void login(Context context) {
        // Registered before login starts, so the result that passes through mCallbackManager
        // reaches onSuccess, onCancel or onError.
        LoginManager.getInstance().registerCallback(mCallbackManager, this);
        List<String> permissionNeeds = Arrays.asList("public_profile");
        // The cast requires an Activity; any other Context throws ClassCastException.
        LoginManager.getInstance().logInWithReadPermissions((Activity) context, permissionNeeds);
    }

    @Override
    public void logout(Context context) {
        // The context is never used, which is why handleProfile can call logout(null).
        // SocialManager is notified first, then the SDK session is ended and the stored token is
        // blanked.
        SocialManager.getInstance().onLoggedOut(this);
        LoginManager.getInstance().logOut();
        SharedPreference.writeString("facebookAccessToken","");
    }

    @Override
    public void share(final Context context, String title, final String uri, String msg) {
        // Fails before any dialog is built if no share callback has been set.
        if (mShareCallback == null) {
            throw new IllegalStateException("Must call setShareCallback() before share()");
        }

        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentTitle(title)
                .setContentUrl(Uri.parse(uri))
                .setContentDescription(msg)
                .build();
        ShareDialog shareDialog = new ShareDialog((Activity) context);
        shareDialog.registerCallback(mCallbackManager, mShareCallback);
        shareDialog.show(content);
    }

    public void setShareCallback(FacebookCallback<Sharer.Result> shareCallback) {
        mShareCallback = shareCallback;
    }

    @Override
    public boolean isLoggedIn() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        Profile profile = Profile.getCurrentProfile();
        // A valid unexpired token still counts as logged out while no Profile has been loaded.
        return token != null && profile != null && !TextUtils.isEmpty(token.getToken()) && !token.isExpired();
    }

    @Override
    public String getAccessToken() {
            // Returns the copy saved in onSuccess, not the SDK's current token. It is "" after
            // logout.
            return SharedPreference.readString("facebookAccessToken","");
    }

    @Override
    public String getAccessSecret() {
        return "";
    }

    @Override
    public String getAvatarURL(String socialID) {
        // socialID is put into the path of the Graph picture URL, which asks for a 128x128 image.
        return String.format("https://graph.facebook.com/%1$s/picture?width=128&height=128", socialID);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String getUsername() {
        Profile profile = Profile.getCurrentProfile();
        if (isLoggedIn() && profile != null) {
            return profile.getName();
        } else {
            return "";
        }
    }

    @Override
    public Credential getCredential(LoginIdentity identity) {
        Profile profile = Profile.getCurrentProfile();
        if (profile != null) {
            String name = getUsername();
            if (identity.isAnonymous()) {
                // For an anonymous identity the display name is appended in parentheses, so the
                // name "X" with displayName "Y" becomes "X (Y)".
                name = name + String.format(" (%s)", identity.displayName);
            }
            return new Credential.Builder(SmartLockHelper.getFinalId(profile.getId(), identity.userName))
                    .setAccountType(SmartLockHelper.LOGIN_IDENTITY_FACEBOOK)
                    .setName(name)
                    .setProfilePictureUri(profile.getProfilePictureUri(128, 128))
                    .build();
        }
        // Returns null while no Profile is loaded.
        return null;
    }

    @Override
    public void loginSilently(Context context, String expectedNetworkId) {
        // Stored before login starts so that handleProfile can compare the id once the profile
        // arrives.
        this.expectedNetworkId = expectedNetworkId;
        login(context);
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        // The token is saved before the profile check. If the check fails, logout blanks it again.
        SharedPreference.writeString("facebookAccessToken", loginResult.getAccessToken().getToken());
        // The profile may not be loaded yet when login succeeds. The tracker waits for the next
        // profile change, stops itself, and then runs the same check.
        ProfileTracker mProfileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                Profile.setCurrentProfile(currentProfile);
                stopTracking();
                handleProfile(currentProfile);
                expectedNetworkId = null;
            }
        };
        mProfileTracker.startTracking();
        LogUtils.LOGI(TAG, "Logged in to Facebook successfully");
        // When the profile is already present it is checked right away instead of waiting for the
        // tracker.
        if (Profile.getCurrentProfile() != null) {
            handleProfile(Profile.getCurrentProfile());
            expectedNetworkId = null;
        }
    }

    /**
     * A null profile is ignored, and SocialManager gets no callback for it.
     */
    private void handleProfile(Profile currentProfile) {
        if (currentProfile != null) {
            if (isExpectedProfile(currentProfile)) {
                SocialManager.getInstance().onLoggedIn(this);
            } else {
                // A different account was signed in, so the session is ended before the error is
                // reported.
                logout(null);
                SocialManager.getInstance().onError(this);
            }
        }
    }

    private boolean isExpectedProfile(Profile currentProfile) {
        // Without an expected id, any profile is accepted.
        if (TextUtils.isEmpty(expectedNetworkId)) {
            return true;
        }
        boolean isExpected = currentProfile.getId().equals(expectedNetworkId);
        LogUtils.LOGI(TAG, "isExpectedProfile: " + isExpected);
        return isExpected;
    }

    @Override
    public void onCancel() {
        // A cancelled login is reported to SocialManager the same way as a failed one.
        SocialManager.getInstance().onError(this);
    }

    @Override
    public void onError(FacebookException error) {
        SocialManager.getInstance().onError(this);
        expectedNetworkId = null;
    }

    @Override
    public String getNetworkName() {
        return "Facebook";
    }
}
