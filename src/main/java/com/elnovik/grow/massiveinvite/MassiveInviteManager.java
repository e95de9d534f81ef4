/*
 * Runs an invite-friends challenge: it parses the server's challenge config and the user's
 * progress, answers questions about the challenge from them, opens the App Invite screen, and
 * reports sent invitations and invite-driven installs to the server. The parsed objects are kept
 * in the config and status fields, which only the two parse methods assign. The success callback
 * in fetchConfigAndStatus reads those fields. Until they are parsed, config and status are null
 * and every check returns false. getInstance shares one instance, whose constructor retries any
 * install report that an earlier failed post left in SharedPreference.
 */
package com.elnovik.grow.massiveinvite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.elnovik.R;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;
import com.elnovik.social.CommentsManager;
import com.elnovik.tasks.EmptyTaskListener;
import com.elnovik.tasks.GetMassiveInviteStatusTask;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.SharedPreference;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Response;

import static com.elnovik.utilities.LogUtils.LOGI;

public class MassiveInviteManager {

    public static final String TAG = MassiveInviteManager.class.getName();
    /**
     * Request code used by sendInvite; handleActivityResult does not check it, so the caller's
     * onActivityResult must match it before forwarding the result.
     */
    public static final int REQUEST_INVITE = 2020;
    /**
     * Computed once from the locale that is current when the class loads; updateURLs recomputes
     * this and both endpoints below, and the endpoint path is appended to it with no separator.
     */
    private static String URL_BASE_HTTPS = LocaleManager.getInstance().getCurrentLocale().getContentHost().replace("http", "https");
    public static String URL_INVITE_FRIENDS = URL_BASE_HTTPS + String.format("api/%1$s/invite_friends.json", LocaleManager.getInstance().getCurrentLocale().getSubsystem());
    public static String URL_INSTALLED_FROM_INVITE = URL_BASE_HTTPS + String.format("api/%1$s/installed_from_invite.json", LocaleManager.getInstance().getCurrentLocale().getSubsystem());

    private final Context context;
    private final HTTPSConnection client;
    /**
     * Created on the first getInstance call and kept afterwards; later calls ignore their context
     * argument.
     */
    private static MassiveInviteManager instance;

    /**
     * Null until parseMassiveInviteResponse reaches a successful response that carries
     * inviteChallengeConfig.
     */
    private Config config;
    /**
     * Assigned only by parseInviteFriendsResponse; handleActivityResult also raises its
     * pending-invite count locally.
     */
    private Status status;


    public static MassiveInviteManager getInstance(Context context) {
        if (instance == null) {
            instance = new MassiveInviteManager(context);
        }
        return instance;
    }


    /**
     * Keeping the application context rather than ctx stops a passed Activity from being retained
     * by the static instance; the retry at the end therefore runs once, when the singleton is
     * first built.
     */
    private MassiveInviteManager(Context ctx) {
        context = ctx.getApplicationContext();
        client = new HTTPSConnection(ctx);
        rePostFailedAppInstallRequest();
    }


    /**
     * Returns null for empty input, success false, a missing inviteChallengeConfig or any
     * exception. A missing success key makes get return null, and the getAsBoolean call on it
     * throws into the catch. On success it also stores and broadcasts the ads-free flag and may
     * reset promoter state.
     */
    public MassiveInviteManager.Config parseMassiveInviteResponse(String response) {
        if (TextUtils.isEmpty(response))
            return null;

        try {

            JsonObject fetchDataResult = new JsonParser().parse(response).getAsJsonObject();
            boolean success = fetchDataResult.get("success").getAsBoolean();

            if (success) {
                if (!fetchDataResult.has("inviteChallengeConfig")) {
                    return null;
                }

                final JsonObject configJsonObject = fetchDataResult.getAsJsonObject("inviteChallengeConfig");
                final Type configType = new TypeToken<MassiveInviteManager.Config>() {
                }.getType();
                config = new Gson().fromJson(configJsonObject, configType);

                // A missing adsFree key counts as false instead of throwing.
                boolean isAdsFree = fetchDataResult.has("adsFree") && fetchDataResult.get("adsFree").getAsBoolean();

                MassiveInvitePromoter promoter = new MassiveInvitePromoter();
                // mi_last_jd holds an earlier join deadline, and 0 means none is stored, so the
                // first fetch never resets. Example: stored 1000 and a new allowedToJoinBy of 2000
                // mark a different challenge, which clears the impression count, the engagement
                // flag and mi_seen_over.
                long lastJoinBy = SharedPreference.readLong("mi_last_jd", 0);
                if (lastJoinBy > 0 && lastJoinBy != config.allowedToJoinBy) {
                    LOGI(TAG, "New invite, resetting promoter flags");
                    SharedPreference.writeLong(promoter.impKey(), 0);
                    SharedPreference.writeBoolean(promoter.engKey(), false);
                    SharedPreference.writeBoolean("mi_seen_over", false);
                }

                // Written before the broadcast, so a receiver that reads ads_free rather than the
                // extra already sees the new value.
                SharedPreference.writeBoolean("ads_free", isAdsFree);
                dispatchAdsFreeFetchedEvent(isAdsFree);
                LOGI(TAG, "Fetched config " + config + " ,isAdsFree = " + isAdsFree);
                return config;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Delivered only inside this app's process; receivers get the flag in the adsFree extra.
     */
    private void dispatchAdsFreeFetchedEvent(boolean isAdsFree) {
        Intent intent = new Intent("EVENT_ADS_FREE_FETCHED");
        intent.putExtra("adsFree", isAdsFree);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Compares wall-clock now with allowedToJoinBy, so that value is read as epoch milliseconds.
     */
    public boolean isChallengeGoing() {
        return config != null && System.currentTimeMillis() < config.allowedToJoinBy;
    }


    public boolean hasWonChallenge() {
        return status != null && status.achievedWinState;
    }


    /**
     * The personal deadline is entryDate plus daysGivenToComplete converted to milliseconds.
     * Example: entryDate E with 3 days expires once now reaches E + 259200000. It needs a nonzero
     * entryDate and a started challenge, so a user with no invites and no installs is never
     * expired.
     */
    public boolean hasTimeExpired() {
        return status != null && config != null
                && status.entryDate > 0 && hasUserStartedChallenge() && status.entryDate + TimeUnit.MILLISECONDS.convert(config.daysGivenToComplete, TimeUnit.DAYS)
                <= System.currentTimeMillis();
    }


    /**
     * Carries no extras; receivers learn only that the challenge is active.
     */
    private void dispatchChallengeActiveEvent() {
        Intent intent = new Intent("massive_invite_active");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The deep link carries this device's id, so checkAppInvite on the receiving device can tell a
     * self-invite from a real one.
     */
    public void sendInvite(Activity activity) {

        SourceLocale currentLocale = LocaleManager.getInstance().getCurrentLocale();
        HttpUrl referralUrl = new HttpUrl.Builder()
                .scheme("https")
                .host("www.invite-host.example")
                .addPathSegment("invite")
                .addPathSegment(currentLocale.getSubsystem())
                .addQueryParameter("deviceId", CommonUtilities.getAndroidUniqueID(context))
                .build();


        Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.invitation_title))
                .setMessage(context.getResources().getString(R.string.invitation_message, getString(R.string.app_name)))
                .setDeepLink(Uri.parse(referralUrl.toString()))
                .setCustomImage(CommonUtilities.ResourceToUri(context, R.drawable.logo))
                .setCallToActionText(getString(R.string.install))
                .build();
        // The result comes back to the activity under REQUEST_INVITE and should be passed on to
        // handleActivityResult.
        activity.startActivityForResult(intent, REQUEST_INVITE);

    }


    /**
     * Ignores results other than RESULT_OK. For a batch of ids it posts them, logs the count and
     * raises numPendingInvites locally. hasUserStartedChallenge then turns true without a new
     * status fetch. If no status has been parsed yet, the count is not kept.
     */
    public void handleActivityResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
            if (ids != null) {
                for (String id : ids) {
                    LOGI(TAG, "onActivityResult: sent invitation " + id);
                }
                postFriendsInvited(ids);
                AnalyticsManager.log("Invite sent", EventParameter.from("Number of friends", ids.length));
                if (status != null) {
                    status.numPendingInvites += ids.length;
                }
            }
        }
    }


    /**
     * Sends the base JSON object with an added addInviteIds array. Failures are only logged;
     * unlike postAppInstalled, nothing is saved for a retry.
     */
    private void postFriendsInvited(String[] addInviteIds) {

        final JsonObject jsonObject = CommentsManager.getBaseJsonObject();
        jsonObject.add("addInviteIds", new Gson().toJsonTree(addInviteIds));
        client.postDataAsync(URL_INVITE_FRIENDS, jsonObject.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LOGI(TAG, "Error posting invite");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // OkHttp calls onResponse for every completed exchange, so this also logs non-2xx
                // replies.
                LOGI(TAG, "Posted invite with " + jsonObject.toString());
            }
        });

    }


    private String getString(int res) {
        return context.getString(res);
    }


    /**
     * Maps the whole response body onto Status by field name, and absent fields keep Java defaults
     * (0, false). Returns null for empty input or malformed JSON. In both cases the previous
     * status stays in place, because fromJson throws before the assignment.
     */
    public MassiveInviteManager.Status parseInviteFriendsResponse(String response) {
        if (TextUtils.isEmpty(response))
            return null;
        try {
            final Type statusType = new TypeToken<MassiveInviteManager.Status>() {
            }.getType();
            status = new Gson().fromJson(response, statusType);
            LOGI(TAG, "Fetched status " + status);
            return status;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }


    /**
     * Asks the App Invite API for the invitation behind this install, passing no activity and no
     * automatic deep-link launch. Only installs opened from the Play Store that are not
     * self-invites are reported.
     */
    public void checkAppInvite(final Activity activity, GoogleApiClient client) {

        AppInvite.AppInviteApi.getInvitation(client, null, false)
                .setResultCallback(new ResultCallback<AppInviteInvitationResult>() {
                    @Override
                    public void onResult(AppInviteInvitationResult result) {
                        LOGI(TAG, "getInvitation:onResult:" + result.getStatus());
                        if (result.getStatus().isSuccess()) {
                            // Extract information from the intent
                            Intent intent = result.getInvitationIntent();
                            String deepLink = AppInviteReferral.getDeepLink(intent);
                            String invitationId = AppInviteReferral.getInvitationId(intent);
                            boolean fromPlayStore = AppInviteReferral.isOpenedFromPlayStore(intent);

                            // Detect self invite
                            boolean selfInvite = false;
                            // A deep link that HttpUrl cannot parse leaves selfInvite false.
                            if (HttpUrl.parse(deepLink) != null) {
                                final String senderDeviceId = HttpUrl.parse(deepLink).queryParameter("deviceId");
                                // A link without a deviceId parameter yields null, which never
                                // equals this device's id.
                                selfInvite = CommonUtilities.getAndroidUniqueID(context).equals(senderDeviceId);
                            }

                            LOGI(TAG, " Deep link =" + deepLink);
                            LOGI(TAG, " invitationId =" + invitationId);
                            LOGI(TAG, " fromPlayStore =" + fromPlayStore);
                            LOGI(TAG, " selfInvite =" + selfInvite);

                            if (fromPlayStore && !selfInvite) {
                                AnalyticsManager.log("User installed from invite");
                                postAppInstalled(invitationId);
                            }
                        }
                    }
                });

    }

    /**
     * On a network failure or a non-2xx reply it saves the invitation id under post_app_installed,
     * and it clears that entry on success. rePostFailedAppInstallRequest then retries the saved id
     * the next time the singleton is built. Only one pending id is kept, so a newer failure
     * overwrites an older one.
     */
    private void postAppInstalled(final String invitationId) {

        final JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("inviteId", invitationId);
        jsonObject.addProperty("deviceId", CommonUtilities.getAndroidUniqueID(context));
        client.postDataAsync(URL_INSTALLED_FROM_INVITE, jsonObject.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LOGI(TAG, "Error posting invite");
                SharedPreference.writeString("post_app_installed", invitationId);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    LOGI(TAG, "Posted appInstalled with " + jsonObject.toString());
                    SharedPreference.writeString("post_app_installed", "");
                } else {
                    LOGI(TAG, "Error posting invite " + response.code());
                    SharedPreference.writeString("post_app_installed", invitationId);
                }
            }
        });

    }


    public MassiveInviteManager.Status getStatus() {
        return status;
    }


    public MassiveInviteManager.Config getConfig() {
        return config;
    }


    /**
     * Runs the status task on the shared thread pool, so repeated calls can overlap. On success it
     * broadcasts massive_invite_active when the join window is open, or when the user's own
     * challenge has started and not expired. Only then does it notify listener.
     */
    public GetMassiveInviteStatusTask fetchConfigAndStatus(final EmptyTaskListener listener) {
        final GetMassiveInviteStatusTask task = new GetMassiveInviteStatusTask(context, new EmptyTaskListener() {
            @Override
            public void onSuccess() {
                LOGI(TAG, "GetMassiveInviteStatusTask");
                // If the challenge is up or user challenge in progress, send an local event here
                if (isChallengeGoing() || (hasUserStartedChallenge() && !hasTimeExpired())) {
                    LOGI(TAG, "Challenge is going or user challenge in progress,dispatching event!");
                    dispatchChallengeActiveEvent();
                }
                // The null check lets the no-argument overload pass null.
                if (listener != null)
                    listener.onSuccess();
            }

            @Override
            public void onError() {
                if (listener != null)
                    listener.onError();
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }


    public void fetchConfigAndStatus() {
        fetchConfigAndStatus(null);
    }


    /**
     * Example: 0 pending and 0 installs gives false; 2 pending and 0 installs gives true.
     */
    public boolean hasUserStartedChallenge() {
        return status != null && (status.numPendingInvites + status.numInstallsObtained) > 0;
    }


    /**
     * An empty stored value means no install report is pending.
     */
    private void rePostFailedAppInstallRequest() {
        String pendingInvite = SharedPreference.readString("post_app_installed", "");
        if (!TextUtils.isEmpty(pendingInvite)) {
            postAppInstalled(pendingInvite);
        }
    }


    /**
     * Setups that are not multi-language always qualify.
     */
    public static boolean isSupported() {
        LocaleManager lm = LocaleManager.getInstance();
        if (lm.isMultiLanguage()) {
            String lang = lm.getCurrentLocale().getLang();
            // With a supported foreign device locale, anything but Russian is rejected
            if (lm.isDeviceForeignLocaleSupported()) {
                return lang.equals("ru");
            }

            // Otherwise we allow only English
            if (!lm.getCurrentLocale().getLang().equals(Locale.ENGLISH.getLanguage())) {
                return false;
            }
        }

        return true;
    }


    /**
     * Update URLs in this manager.
     * <p/>
     * This method needs to be called after switching a locale to update {@link #URL_INVITE_FRIENDS}
     * and other fields
     */
    public static void updateURLs() {
        URL_BASE_HTTPS = LocaleManager.getInstance().getCurrentLocale().getContentHost().replace("http", "https");
        URL_INVITE_FRIENDS = URL_BASE_HTTPS + String.format("api/%1$s/invite_friends.json", LocaleManager.getInstance().getCurrentLocale().getSubsystem());
        URL_INSTALLED_FROM_INVITE = URL_BASE_HTTPS + String.format("api/%1$s/installed_from_invite.json", LocaleManager.getInstance().getCurrentLocale().getSubsystem());
    }


    /**
     * Gson fills this from inviteChallengeConfig by field name, so renaming a field stops that key
     * from being read. allowedToJoinBy is compared with currentTimeMillis, and daysGivenToComplete
     * is added to entryDate as days.
     */
    public static class Config {
        public long allowedToJoinBy;
        public int requiredInstalls;
        public int daysGivenToComplete;
        public String customMessage;

        @Override
        public String toString() {
            return "Config{" +
                    "allowedToJoinBy=" + allowedToJoinBy +
                    ", requiredInstalls=" + requiredInstalls +
                    ", daysGivenToComplete=" + daysGivenToComplete +
                    ", customMessage='" + customMessage + '\'' +
                    '}';
        }
    }

    /**
     * Gson fills this from the whole status response by field name. An entryDate of 0 means the
     * user has no entry time, and entryDate is otherwise added to a millisecond duration.
     */
    public static class Status {
        public int numInstallsObtained;
        public int numPendingInvites;
        public long entryDate;
        public boolean achievedWinState;

        @Override
        public String toString() {
            return "Status{" +
                    "numInstallsObtained=" + numInstallsObtained +
                    ", numPendingInvites=" + numPendingInvites +
                    ", entryDate=" + entryDate +
                    ", achievedWinState=" + achievedWinState +
                    '}';
        }
    }

}
