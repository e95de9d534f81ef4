/*
 * doInBackground picks a credential, maps its account type to the Google or Facebook SocialNetwork
 * and starts that network's silent login, returning the network or null. onPostExecute then runs
 * on the UI thread. A network that reports being logged in is handed to CommentsManager.login.
 * Otherwise, if the user has no login of either kind, CommentsManager.loginSilently(null) runs.
 */
package com.elnovik.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.elnovik.social.CommentsManager;
import com.elnovik.social.SmartLockHelper;
import com.elnovik.social.SocialManager;
import com.elnovik.social.SocialNetwork;
import com.elnovik.utilities.LogUtils;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Logs in without asking the user: with the given Smart Lock credential, or the one Smart Lock finds,
 * through its social network; otherwise as the anonymous device identity (CommentsManager.loginSilently).
 */
public class SilentLoginTask extends AsyncTask<Credential, Void, SocialNetwork> {

    private static final String TAG = "SilentLoginTask";

    private final Activity activity;

    public SilentLoginTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected SocialNetwork doInBackground(Credential... params) {
        if (CommentsManager.isLoggedIn()) {
            // When already logged in, returning null makes onPostExecute do nothing, because its
            // fallback also checks isLoggedIn.
            return null;
        }
        Credential credential = params != null && params.length > 0 ? params[0] : null;
        // SmartLockHelper is asked only when no credential was passed and Play services report
        // SUCCESS.
        if (credential == null && GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
            credential = SmartLockHelper.request(activity);
        }
        if (credential == null) {
            return null;
        }

        SocialNetwork social = null;
        if (SmartLockHelper.LOGIN_IDENTITY_GOOGLE.equals(credential.getAccountType())) {
            social = SocialManager.getInstance().getGoogleSocial();
        } else if (SmartLockHelper.LOGIN_IDENTITY_FACEBOOK.equals(credential.getAccountType())) {
            social = SocialManager.getInstance().getFacebookSocial();
        }
        // Account types other than the two matched give null, which leads to the fallback login in
        // onPostExecute.
        if (social == null) {
            return null;
        }
        // the credential id is "<network id>::<user name>"
        String[] ids = SmartLockHelper.splitIds(credential.getId());
        LogUtils.LOGI(TAG, "SmartLock logging in silently to " + social.getNetworkName());
        // When the id cannot be split, null is passed as the expected network id.
        social.loginSilently(activity, ids != null ? ids[0] : null);
        return social;
    }

    @Override
    protected void onPostExecute(SocialNetwork social) {
        CommentsManager commentsManager = CommentsManager.getInstance(activity);
        if (social != null && social.isLoggedIn()) {
            commentsManager.login(false, social);
        } else if (!CommentsManager.isLoggedIn() && !CommentsManager.isLoggedInSilently()) {
            commentsManager.loginSilently(null);
        }
    }
}
