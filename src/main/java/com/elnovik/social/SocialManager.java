/*
 * Provides one lazily created manager that owns a Facebook, a Twitter and a Google network object,
 * looks them up by name, and relays login, logout and error notifications to registered listeners.
 * Network objects report to it through the protected notify methods, as TwitterSocial does. Its
 * onActivityResult routes activity results: the Smart Lock read and save codes are handled here,
 * the read path handing the chosen credential to SilentLoginTask and the save path finishing the
 * state started by SmartLockHelper.saveCredential. Every code except the save code is also
 * forwarded to all three networks.
 */
package com.elnovik.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.android.gms.auth.api.credentials.Credential;
import com.elnovik.tasks.SilentLoginTask;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;

public class SocialManager {

    private static final String TAG = SocialManager.class.getSimpleName();

    /**
     * Login and logout notify these listeners newest first, while errors notify them in
     * registration order.
     */
    private ArrayList<SocialListener> socialListeners = new ArrayList<>();
    /**
     * These three objects are created with the manager and live as long as the singleton.
     */
    private FacebookSocial facebookSocial = new FacebookSocial();
    private TwitterSocial twitterSocial = new TwitterSocial();
    private GoogleSocial googleSocial = new GoogleSocial();

    public boolean isGoogleLoggedIn()
    {
        return googleSocial.isLoggedIn();
    }

    public interface SocialListener {
        void onLoggedIn(SocialNetwork network);

        void onLoggedOut(SocialNetwork network);

        void onError(SocialNetwork network);
    }

    //
    // Singleton implementation
    //

    public static SocialManager getInstance() {
        // The instance is created on the first call and reused afterward.
        if (mInstance == null) {
            mInstance = new SocialManager();
        }
        return mInstance;
    }

    private SocialManager() {
        // no op
    }

    private static SocialManager mInstance;

    /**
     * The match is exact and case-sensitive on "Facebook", "Twitter" or "Google". Any other value,
     * including null, returns null.
     */
    public SocialNetwork getSocialWithNetworkName(String networkName)
    {
        SocialNetwork socialNetwork = null;
        if ("Facebook".equals(networkName))
        {
            socialNetwork = getFacebookSocial();
        } else if ("Twitter".equals(networkName))
        {
            socialNetwork = getTwitterSocial();
        } else if ("Google".equals(networkName))
        {
            socialNetwork = getGoogleSocial();
        }
        return socialNetwork;
    }

    /**
     * Unknown names are ignored; for Twitter the logout also triggers onLoggedOut.
     */
    public void logout(Context context, String networkName) {
        SocialNetwork socialNetwork = getSocialWithNetworkName(networkName);
        if (socialNetwork != null) {
            socialNetwork.logout(context);
        }
    }

    protected void onLoggedIn(SocialNetwork network) {
        LogUtils.LOGI(TAG, String.format("Logged in to %1$s", network.getNetworkName()));
        // The backward index loop lets a listener remove itself during the callback without the
        // next listener being skipped.
        for (int i = socialListeners.size() - 1; i >= 0; i--) {
            socialListeners.get(i).onLoggedIn(network);
        }
    }

    protected void onLoggedOut(SocialNetwork network) {
        LogUtils.LOGI(TAG, String.format("Logged out from %1$s", network.getNetworkName()));
        for (int i = socialListeners.size() - 1; i >= 0; i--) {
            socialListeners.get(i).onLoggedOut(network);
        }
    }

    protected void onError(SocialNetwork network) {
        LogUtils.LOGI(TAG, String.format("onError %1$s", network.getNetworkName()));
        // A for-each loop, so a listener that removes itself in onError throws
        // ConcurrentModificationException.
        for (SocialListener socialListener : socialListeners) {
            socialListener.onError(network);
        }
    }

    /**
     * Duplicates are not checked; a listener added twice is notified twice.
     */
    public synchronized void addSocialListener(SocialListener listener) {
        LogUtils.LOGI(TAG, "Adding listener " + listener);
        socialListeners.add(listener);
    }

    public synchronized void removeSocialListener(SocialListener listener) {
        LogUtils.LOGI(TAG, "Removing listener " + listener);
        socialListeners.remove(listener);
    }

    public boolean isFacebookLoggedIn() {
        return facebookSocial.isLoggedIn();
    }

    public boolean isTwitterLoggedInIn() {
        return twitterSocial.isLoggedIn();
    }

    public FacebookSocial getFacebookSocial() {
        return facebookSocial;
    }

    public TwitterSocial getTwitterSocial() {
        return twitterSocial;
    }

    public GoogleSocial getGoogleSocial()
    {
        return googleSocial;
    }

    /**
     * The hosting activity's onActivityResult must call this, or the Smart Lock flows and network
     * sign-ins never complete.
     */
    public void onActivityResult(final Activity activity, int requestCode, int resultCode, Intent data) {


        // Credential request resolution started by SmartLockHelper.request
        if (requestCode == Constants.CREDNTIAL_READ_REQ_CODE)
        {
            // On RESULT_OK the chosen credential goes to SilentLoginTask on the thread pool; any
            // other result calls loginSilently with null.
            if (resultCode == Activity.RESULT_OK) {

                // 6. Obtain the Credential object from the data Intent

                Credential cred = data.getParcelableExtra(Credential.EXTRA_KEY);

                // use this as you normally would
                new SilentLoginTask (activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cred);

            } else {
                CommentsManager
                        .getInstance(activity)
                        .loginSilently(null);
            }
        }

        // Credential save resolution started by SmartLockHelper.saveCredential
        if (requestCode == Constants.CREDNTIAL_SAVE_REQ_CODE)
        {


            // This completes the STATE_PENDING_RESULT that saveCredential dispatched: RESULT_OK
            // maps to STATE_FINISH_OK, and any other code, including a cancel, maps to
            // STATE_USER_SKIP.
            if (resultCode == Activity.RESULT_OK) {

                SmartLockHelper.dispatchEvent(SmartLockHelper.ACTION_SAVE, SmartLockHelper.STATE_FINISH_OK);

                LogUtils.LOGI(TAG, "SmartLock - SAVE OK");

            } else
            {
                SmartLockHelper.dispatchEvent(SmartLockHelper.ACTION_SAVE, SmartLockHelper.STATE_USER_SKIP);
                LogUtils.LOGI(TAG, "SmartLock - SAVE FAILED");
            }


        } else {
            // This else pairs only with the save check, so every other code, including the read
            // code handled above, is passed to all three networks.
            SocialManager.getInstance().getTwitterSocial().onActivityResult(requestCode, resultCode, data);
            SocialManager.getInstance().getFacebookSocial().onActivityResult(requestCode, resultCode, data);
            SocialManager.getInstance().getGoogleSocial().onActivityResult(requestCode, resultCode, data);
        }

    }

}
