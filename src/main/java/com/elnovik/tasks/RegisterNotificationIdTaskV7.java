/*
 * Posts the device token to the current locale's register endpoint, together with time zone and
 * locale, any stored device hash, and the names of followed and blocked topics from
 * TopicDBAdapter. A successful answer's deviceHash is stored under two keys along with the app
 * version. A refused request or any exception resets the stored hash to -1. The task's result is
 * always an empty string, so callers learn the outcome only from SharedPreference.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.elnovik.connection.HTTPSConnection;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;
import com.elnovik.model.Topic;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.Response;

/**
 * Registers the FCM device token with the followed and blocked topics (counterpart of DeleteRegistrationTaskV7).
 * The token is params[0] when given, else the stored "gcm_reg_id".
 */
public class RegisterNotificationIdTaskV7 extends AsyncTask<String, String, String> {

    private static final String TAG = "GCM RegTask";

    private final Context context;
    private final HTTPSConnection client;

    public RegisterNotificationIdTaskV7(Context mContext) {
        // Only the application context is kept, so a task that outlives its screen holds no
        // activity.
        context = mContext.getApplicationContext();
        client = new HTTPSConnection(context);
    }

    @Override
    protected String doInBackground(String... params) {
        String regId = params != null && params.length > 0 && !TextUtils.isEmpty(params[0])
                ? params[0] : SharedPreference.readString("gcm_reg_id", "");
        // Without a token nothing is sent, and dev_hash stays as it was.
        if (TextUtils.isEmpty(regId)) {
            LogUtils.LOGI(TAG, "No device token yet, registration wont be executed");
            return "";
        }
        // the token outlives a failed registration: the next start registers it (CommonUtilities.shouldRegisterForGCM)
        SharedPreference.writeString("gcm_reg_id", regId);

        SourceLocale locale = LocaleManager.getInstance().getCurrentLocale();
        // With a subsystem of "news", the path "api7/news/register_android_device_token.do" is
        // appended to the content host.
        String url = locale.getContentHost() + String.format("api7/%s/register_android_device_token.do", locale.getSubsystem());

        JsonObject json = CommentsManager.getBaseJsonObject();
        CommentsManager.addTZAndLocale(json);
        json.addProperty("deviceToken", regId);
        long hash = SharedPreference.readLong("dev_hash", -1);
        // -1 marks that no hash is stored; in that case deviceHash is left out of the body.
        if (hash != -1) {
            json.addProperty("deviceHash", hash);
        }
        TopicDBAdapter topicDBAdapter = TopicDBAdapter.getInstance(context);
        JsonArray topics = new JsonArray();
        for (Topic topic : topicDBAdapter.getFollowedTopics()) {
            topics.add(topic.getTopicName());
        }
        json.add("topics", topics);
        JsonArray blockedTopics = new JsonArray();
        for (String topicName : topicDBAdapter.getBlockedTopicName()) {
            blockedTopics.add(topicName);
        }
        json.add("blockedTopics", blockedTopics);

        try {
            Response res = client.post(url, json.toString());
            if (res != null && res.isSuccessful()) {
                // An answer without deviceHash throws here and lands in the catch below, so
                // dev_hash ends up reset to -1, just as after a refusal.
                JsonObject answer = new JsonParser().parse(res.body().string()).getAsJsonObject();
                long deviceHash = answer.get("deviceHash").getAsLong();
                SharedPreference.writeLong("dev_hash", deviceHash);
                SharedPreference.writeString("noti_dev_hash", String.valueOf(deviceHash));
                // Storing the app version next to the hash records which build this registration
                // was made with.
                SharedPreference.writeInteger("registered_app_ver", CommonUtilities.getAppVersion(context));
                LogUtils.LOGI(TAG, "Registered successfully");
                return "";
            }
            // A null response logs the message without a status code.
            LogUtils.LOGI(TAG, "Registration refused " + (res == null ? "" : res.code()));
        } catch (Exception e) {
            LogUtils.LOGI(TAG, "Error occurred " + e.getMessage());
        }
        // an invalid hash makes CommonUtilities.shouldRegisterForGCM ask for a new registration
        SharedPreference.writeLong("dev_hash", -1);
        return "";
    }
}
