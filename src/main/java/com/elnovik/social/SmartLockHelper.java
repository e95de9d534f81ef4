/*
 * Wraps the Google Play services Credentials API (Smart Lock) to save, delete and read stored
 * sign-in credentials and to turn off automatic sign-in. Saving, deleting and disabling auto
 * sign-in each build a new GoogleApiClient, register a connection callback that issues the API
 * call once connected, and disconnect when that call's result arrives. Reading instead connects
 * and waits synchronously, so it must run off the main thread. Save outcomes go to a static
 * listener list as ACTION_SAVE plus a STATE_ code. Resolution dialogs are launched with request
 * codes that SocialManager.onActivityResult handles, and that method dispatches the final save
 * state.
 */
package com.elnovik.social;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class SmartLockHelper {

    private static final String TAG = SmartLockHelper.class.getName();

    /**
     * Static, so it is shared by every caller for the life of the process; entries stay until
     * removeListener is called.
     */
    private static List<SmartLockListener> listeners = new ArrayList<>();

    /**
     * Receives the action and a STATE_ code; ACTION_SAVE is the only action this class dispatches.
     */
    public interface SmartLockListener {
        void onStateChanged(int action, int state);
    }

    public final static int ACTION_SAVE = 1;

    /**
     * FINISH_OK means the credential was saved, directly or after the user confirmed. FINISH_ERROR
     * means a failure with no resolution. PENDING_RESULT means a dialog was started and the final
     * state will come from SocialManager.onActivityResult. SKIP means null input, USER_SKIP means
     * the dialog was declined, and FINISH_ERROR_NO_MSG means a CANCELED status.
     */
    public final static int STATE_FINISH_OK = 10;
    public final static int STATE_FINISH_ERROR = 11;
    public final static int STATE_PENDING_RESULT = 12;
    public final static int STATE_SKIP = 13;
    public final static int STATE_USER_SKIP = 14;
    public final static int STATE_FINISH_ERROR_NO_MSG = 15;

    public final static String LOGIN_IDENTITY_ELNOVIK = "https://social-app.example";
    public final static String LOGIN_IDENTITY_GOOGLE = LOGIN_IDENTITY_ELNOVIK + "/google";
    public final static String LOGIN_IDENTITY_FACEBOOK = LOGIN_IDENTITY_ELNOVIK + "/facebook";
    public final static String LOGIN_IDENTITY_TWITTER = LOGIN_IDENTITY_ELNOVIK + "/twitter";


    /* Save a credential & revoke*/


    public static void saveCredential(final Activity activity, final Credential credential) {
        // Any exception thrown while building or connecting the client is logged and swallowed
        // here, and no state is dispatched for it.
        try {
            // Dispatching STATE_SKIP lets listeners that wait for a final state still receive one
            // when the input is null.
            if (credential == null || activity==null)
            {
                LogUtils.LOGW(TAG, "SmartLock skipping saveCredential activity || credential are null");
                dispatchEvent(ACTION_SAVE, STATE_SKIP);
                return;
            }
            final GoogleApiClient client = getClient(activity);

            // The callback is registered before connect() below, so the save is issued as soon as
            // the connection completes.
            client.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks()
            {
                @Override
                public void onConnected(Bundle bundle)
                {
                    Auth.CredentialsApi.save(client, credential).setResultCallback(new ResultCallback<Result>() {
                        @Override
                        public void onResult(Result result) {
                            Status status = result.getStatus();
                            if (status.isSuccess()) {
                                dispatchEvent(ACTION_SAVE, STATE_FINISH_OK);
                                Log.d(TAG, "SmartLock SAVE: OK");
                            } else {
                                // A status with a resolution normally means the user has to
                                // confirm the save; the outcome returns through onActivityResult
                                // with CREDNTIAL_SAVE_REQ_CODE.
                                if (status.hasResolution())
                                {
                                    // Try to resolve the save request. This will prompt the user if
                                    // the credential is new.
                                    try {

                                        // This is dispatched before the dialog starts, so
                                        // listeners know the final state will arrive later from
                                        // SocialManager.
                                        dispatchEvent(ACTION_SAVE, STATE_PENDING_RESULT);

                                        // If sending the intent fails, the catch below only logs,
                                        // and listeners are left with STATE_PENDING_RESULT as
                                        // their last state.
                                        status.startResolutionForResult(activity, Constants.CREDNTIAL_SAVE_REQ_CODE);


                                    } catch (IntentSender.SendIntentException e) {
                                        // Could not resolve the request
                                        Log.e(TAG, "SmartLock STATUS: Failed to send resolution.", e);

                                    }
                                } else {


                                    // A CANCELED status maps to FINISH_ERROR_NO_MSG; every other
                                    // status code without a resolution maps to FINISH_ERROR.
                                    if (status.getStatusCode()==CommonStatusCodes.CANCELED) {
                                        dispatchEvent(ACTION_SAVE, STATE_FINISH_ERROR_NO_MSG);
                                    }
                                    else dispatchEvent(ACTION_SAVE, STATE_FINISH_ERROR);
                                    // Request has no resolution
                                    Log.e(TAG, "SmartLock STATUS: failed!");
                                }
                            }
                            // Reached after every branch, including after a resolution dialog was
                            // launched, so each save closes its own client.
                            client.disconnect();
                        }
                    });
                }

                @Override
                public void onConnectionSuspended(int i)
                {
                    // A suspension is only logged; no state is dispatched and the client is not
                    // disconnected.
                    Log.e(TAG, "SmartLock STATUS: failed cant connect to client!");
                }
            });
            // connect() is asynchronous, so this method returns before the save result exists.
            client.connect();


        } catch (Exception e)
        {
            Log.w(TAG, "SmartLock Could not execute saveCredential");
        }

    }


    /**
     * Follows the same connect, call, disconnect pattern as saveCredential, but it dispatches no
     * listener events; the outcome is only logged.
     */
    public static void deleteCredential(Context context, final Credential credential)
    {

        // Null input returns after a warning and no client is created.
        if (credential == null || context==null)
        {
            LogUtils.LOGW(TAG, "SmartLock skipping deleteCredential context || credential are null");
            return;
        }
        try {
            final GoogleApiClient client = getClient(context);

            client.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks()
            {
                @Override
                public void onConnected(Bundle bundle)
                {
                    Auth.CredentialsApi.delete(client, credential).setResultCallback(new ResultCallback<Result>() {
                        @Override
                        public void onResult(Result result) {
                            Status status = result.getStatus();
                            if (status.isSuccess()) {
                                Log.d(TAG, "SmartLock DELETE: OK");
                            } else {

                                Log.e(TAG, "SmartLock STATUS: failed!");

                            }
                            client.disconnect();
                        }
                    });
                }

                @Override
                public void onConnectionSuspended(int i)
                {
                    Log.e(TAG, "SmartLock STATUS: failed cant connect to client!");
                }
            });
            client.connect();



        } catch (Exception e)
        {
            LogUtils.LOGW(TAG, String.format("Could not perform deleteCredential() : %1$s", e.getMessage()));
        }

    }


    /* Retrieve a credential */



    public static Credential request(Activity activity)
    {
        // 1. Initialize and connect a GoogleApiClient
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(activity)
                .addApi(Auth.CREDENTIALS_API)
                .build();
        // blockingConnect and the await below block the calling thread, so this must not run on
        // the main thread. It returns null if the connection fails.
        if (!googleApiClient.blockingConnect().isSuccess()) {
            return null;
        }


        // 2. Build the request object
        CredentialRequest crReq = new CredentialRequest.Builder()
                .setPasswordLoginSupported(false) // Optional
                .setAccountTypes(LOGIN_IDENTITY_GOOGLE, LOGIN_IDENTITY_FACEBOOK)
                .build();

        // 3. Execute the request
        LogUtils.LOGI(TAG, "SmartLock Requesting for existing credentials");
        // The request covers only the Google and Facebook identity account types, with password
        // credentials excluded, as built above.
        PendingResult<CredentialRequestResult> pendingResult = Auth.CredentialsApi.request(googleApiClient, crReq);

        // await() blocks until the Credentials API answers.
        CredentialRequestResult crResult = pendingResult.await();
        Status status = crResult.getStatus();
        if (status.isSuccess()) {

            // 4. Use the Credential object
            Credential cred = crResult.getCredential();
            // A success with a null credential falls through to the final return null.
            if (cred != null) {
                LogUtils.LOGI(TAG, String.format("SmartLock Found existing credential %s",cred.getAccountType()));
                return cred;
            }

        } else {

            // 5. If authentication is required, get the resolution from the status
            try {
                // Only RESOLUTION_REQUIRED opens the account picker. Its choice arrives later in
                // SocialManager.onActivityResult under CREDNTIAL_READ_REQ_CODE, and this call
                // still returns null.
                if (status.getStatusCode()==CommonStatusCodes.RESOLUTION_REQUIRED)
                    status.startResolutionForResult(activity, Constants.CREDNTIAL_READ_REQ_CODE);
            } catch (IntentSender.SendIntentException e) {
                LogUtils.LOGI(TAG, "SmartLock Failed to send Credentials intent.");
            }
            LogUtils.LOGI(TAG, "SmartLock Could not find existing credential");
        }
        return null;
    }

    /* Sign out of Android Accounts */


    public static void disableAutoSignIn(Context context) {

        // A null context returns after a warning, without creating a client.
        if (context==null)
        {
            LogUtils.LOGW(TAG, "SmartLock skipping disableAutoSignIn activity == null");
            return;
        }
        try {
            final GoogleApiClient client = getClient(context);

            client.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks()
            {
                @Override
                public void onConnected(Bundle bundle)
                {
                    // Tells the Credentials API not to sign the user in automatically; the result
                    // is only logged.
                    Auth.CredentialsApi.disableAutoSignIn(client).setResultCallback(new ResultCallback<Result>() {
                        @Override
                        public void onResult(Result result) {
                            Status status = result.getStatus();
                            if (status.isSuccess()) {
                                Log.d(TAG, "SmartLock disableAutoSignIn: OK");
                            } else {

                                Log.e(TAG, "SmartLock disableAutoSignIn: failed!");

                            }
                            client.disconnect();
                        }
                    });
                }

                @Override
                public void onConnectionSuspended(int i)
                {
                    Log.e(TAG, "SmartLock STATUS: failed cant connect to client!");
                }
            });
            client.connect();
        } catch (Exception e)
        {
            LogUtils.LOGW(TAG, String.format("Could not perform disableAutoSignIn() : %1$s", e.getMessage()));
        }

    }

    /**
     * Builds an unconnected client with only the Credentials API; each caller connects it and
     * disconnects it in its result callback.
     */
    private static GoogleApiClient getClient(Context activity)
    {
        GoogleApiClient client = new GoogleApiClient.Builder(activity)
                .addApi(Auth.CREDENTIALS_API)
                .build();
        return client;
    }

    public final static String DELIMETER = "::";

    public static String getFinalId(String loginIdentity, String baseName)
    {
        return loginIdentity.concat(DELIMETER).concat(baseName);
    }

    public static String[] splitIds(String debugComments)
    {
        try
        {
            if (!TextUtils.isEmpty(debugComments))
                return debugComments.split(DELIMETER);
        }catch (Exception e)
        {

        }
        return null;
    }

    /**
     * Duplicates are allowed, so a listener added twice is notified twice.
     */
    public static void addListener(SmartLockListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes only the first matching entry.
     */
    public static void removeListener(SmartLockListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners run in insertion order on the caller's thread. Adding or removing listeners from
     * inside onStateChanged throws ConcurrentModificationException.
     */
    public static void dispatchEvent(int type, int event) {
        for (SmartLockListener smartLockListener : listeners) {
            smartLockListener.onStateChanged(type,event);
        }
    }
}
