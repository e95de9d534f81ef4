/*
 * Implements SocialNetwork over Google Sign-In through GoogleApiClient. Interactive login launches
 * the sign-in intent under RC_SIGN_IN, and the outcome arrives through onActivityResult.
 * loginSilently and refreshToken (through getSignInResult) use blockingConnect and await instead,
 * so they must run off the main thread. Every successful path goes through handleResult. It keeps
 * the ID token in memory and saves the display name, id and email in SharedPreference, and the
 * logged-in state is derived from that in-memory token. logout clears both, connects a client if
 * one is not connected, signs out, and on success disconnects.
 */
package com.elnovik.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.elnovik.R;
import com.elnovik.model.LoginIdentity;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

public class GoogleSocial implements SocialNetwork, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code that onActivityResult matches to pick out the sign-in result. Any other code
     * only disconnects the client.
     */
    private static final int RC_SIGN_IN = 9091;
    private static final String TAG = GoogleSocial.class.getName();
    /**
     * The ID token is kept only in memory and never saved, so every new instance starts with it
     * null.
     */
    private String accessToken;
    private GoogleApiClient googleApiClient;
    private GoogleSignInAccount lastAccount;
    private boolean isLoggedIn;
    private String apiKey;

    public GoogleSocial() {
        // accessToken is still null at this point, so a new instance always starts logged out.
        isLoggedIn = !TextUtils.isEmpty(getAccessToken());
    }

    @Override
    public void login(Context context) {
        try {
            // No expected account here, so the user may choose any Google account.
            googleApiClient = getClient(context, null);
            googleApiClient.connect();

            Intent intent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
            ((Activity) context).startActivityForResult(intent, RC_SIGN_IN);

        } catch (Exception e) {
            // Any failure, including a non-Activity context, is only logged and the caller gets no
            // callback.
            LogUtils.LOGI(TAG, "Could not sign-in to google, make sure to call onStart/onStop methods to initialize GoogleApiClient properly");
        }
    }

    /**
     * Blocking. On success the listener gets the new ID token; on a failed result it gets onError.
     * If an exception is thrown it is only logged, and the listener gets neither call.
     */
    void refreshToken(Context context, final TaskListener<String> listener) {
        try {
            GoogleSignInResult result = getSignInResult(context);
            if (handleResult(result)) {
                listener.onSuccess(getAccessToken());
                return;
            }
            listener.onError();
        } catch (Exception e) {
            LogUtils.LOGW(TAG, "Could not refresh token " + e.getMessage());
        }
    }

    /**
     * Uses its own short-lived client, which is disconnected after the silent sign-in. Returns
     * null when the connection fails or an exception is thrown.
     */
    GoogleSignInResult getSignInResult(Context context) {
        try {
            GoogleApiClient client = getClient(context, null);

            ConnectionResult result = client.blockingConnect();
            if (result.isSuccess()) {
                GoogleSignInResult signInResult = Auth.GoogleSignInApi.silentSignIn(client).await();
                client.disconnect();
                return signInResult;
            }
        } catch (Exception e) {
            LogUtils.LOGW(TAG, "Could not get getSignInResult " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns true only when the result succeeded and carries a non-empty ID token. Otherwise no
     * state is changed.
     */
    private boolean handleResult(GoogleSignInResult result) {
        if (result != null && result.isSuccess()) {
            GoogleSignInAccount account = result.getSignInAccount();
            if (account != null && !TextUtils.isEmpty(account.getIdToken())) {

                LogUtils.LOGD(TAG, "Logged in :" + account.getDisplayName());
                accessToken = account.getIdToken();

                SharedPreference.writeString("googleDisplayName", account.getDisplayName());
                // Saved under "googleUseId", the key that getUsedId reads.
                SharedPreference.writeString("googleUseId", account.getId());
                SharedPreference.writeString("googleEmail", account.getEmail());
                isLoggedIn = true;
                return true;
            }
        }
        return false;
    }

    /**
     * The ID token is requested for the web client id taken from resources. handleResult rejects
     * any account without one.
     */
    private GoogleApiClient getClient(Context context, String expectedNetworkId) {
        GoogleSignInOptions.Builder optionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getString(R.string.google_web_client_id))
                .requestEmail();
        // Pins sign-in to one account. Only loginSilently passes a non-null value.
        if (!TextUtils.isEmpty(expectedNetworkId)) {
            //noinspection deprecation
            optionsBuilder.setAccountName(expectedNetworkId);
        }
        GoogleSignInOptions gso = optionsBuilder.build();

        return new GoogleApiClient.Builder(context).addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();
    }

    @Override
    public void logout(Context context) {
        // Local state is cleared first, so isLoggedIn returns false right away even if the remote
        // sign-out never completes.
        isLoggedIn = false;
        accessToken = null;
        SharedPreference.removeKey("googleDisplayName");
        SharedPreference.removeKey("googleUseId");
        SharedPreference.removeKey("googleEmail");
        try {
            // If a client is already connected, sign-out happens now. Otherwise a new client is
            // built and sign-out runs in onConnected.
            if (googleApiClient != null && googleApiClient.isConnected()) {
                doLogout();
                return;
            }
            googleApiClient = getClient(context, null);
            googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    doLogout();
                }

                @Override
                public void onConnectionSuspended(int i) {
                }
            });
            // Any exception while building or connecting the client is ignored.
            googleApiClient.connect();
        } catch (Exception e) {
        }

    }

    private void doLogout() {
        // SocialManager is told before the signOut result arrives, whether or not it succeeds.
        SocialManager.getInstance().onLoggedOut(this);
        Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                // The client is disconnected only when sign-out succeeds.
                if (status.isSuccess()) {
                    LogUtils.LOGI(TAG, "logged out succeeded");
                    tryClientDisconnect();
                }
            }
        });
    }

    @Override
    public boolean isLoggedIn() {
        // Recomputed from the token each time, so the field follows logout and handleResult.
        isLoggedIn = !TextUtils.isEmpty(getAccessToken());
        return isLoggedIn;
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public String getAccessSecret() {
        return "";
    }

    @Override
    public String getAvatarURL(String socialID) {
        // Always empty, so the fallback path of getCredential ends up with Uri.parse("").
        return "";
    }

    @Override
    public void share(final Context context, String title, final String uri, String msg) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The finally block makes sure the client is disconnected even if handleResult or the
        // SocialManager callback throws.
        if (requestCode == RC_SIGN_IN) {
            try {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if (handleResult(result)) {
                    // Only an interactive login records the account. getCredential uses it first
                    // and falls back to the saved preferences otherwise.
                    lastAccount = result.getSignInAccount();
                    SocialManager.getInstance().onLoggedIn(this);
                } else {
                    LogUtils.LOGI(TAG, "not successful or user signed out");
                }
            } finally {
                tryClientDisconnect();
            }
        } else {
            tryClientDisconnect();
        }
    }

    private void tryClientDisconnect() {
        try {
            if (googleApiClient != null && googleApiClient.isConnected()) {
                googleApiClient.disconnect();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public String getUsername() {
        return SharedPreference.readString("googleDisplayName", "");
    }

    @Override
    public Credential getCredential(LoginIdentity identity) {
        try {

            String id, name;
            Uri avatar;
            if (lastAccount != null) {
                id = lastAccount.getEmail();
                name = lastAccount.getDisplayName();
                avatar = lastAccount.getPhotoUrl();

            } else {
                id = SharedPreference.readString("googleEmail", "");
                name = SharedPreference.readString("googleDisplayName", "");
                avatar = Uri.parse(getAvatarURL(getUsedId()));
            }

            // Returns null when the email or name is missing, for example after logout has removed
            // the keys and no interactive login has happened since.
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(id)) {
                return null;
            }

            if (identity.isAnonymous()) {
                name = name + String.format(" (%s)", identity.displayName);
            }

            return new Credential.Builder(SmartLockHelper.getFinalId(id, identity.userName))
                    .setAccountType(SmartLockHelper.LOGIN_IDENTITY_GOOGLE)
                    .setName(name)
                    .setProfilePictureUri(avatar)
                    .build();
        } catch (Exception e) {

        }
        return null;
    }

    @Override
    public void loginSilently(Context context, String expectedNetworkId) {
        // The client is pinned to expectedNetworkId. blockingConnect and await below block the
        // calling thread.
        googleApiClient = getClient(context, expectedNetworkId);
        // first step, check if its already connected
        if (!googleApiClient.isConnected()) {
            // second step, that's a blocking call
            ConnectionResult connectionResult = googleApiClient.blockingConnect();
            if (!connectionResult.isSuccess()) {
                // A failed connection is only logged, and SocialManager gets no callback.
                onConnectionFailed(connectionResult);
                return;
            }
        }
        GoogleSignInResult result = Auth.GoogleSignInApi.silentSignIn(googleApiClient).await();
        if (result.isSuccess()) {
            LogUtils.LOGI(TAG, "Google sign in result is good");
            // third step, if successful, refresh token
            if (handleResult(result)) {
                SocialManager.getInstance().onLoggedIn(this);
            }
        } else {
            LogUtils.LOGI(TAG, "Google sign in result is bad " + result.getStatus().toString());
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Logs only when the result carries an error message.
        if (!TextUtils.isEmpty(connectionResult.getErrorMessage())) {
            LogUtils.LOGE("GoogleSocial", connectionResult.getErrorMessage());
        }
    }

    public String getUsedId() {
        return SharedPreference.readString("googleUseId", "");
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void onError() {
        SocialManager.getInstance().onError(this);
    }

    public void doRevoke() {
    }

    @Override
    public String getNetworkName() {
        return "Google";
    }
}
