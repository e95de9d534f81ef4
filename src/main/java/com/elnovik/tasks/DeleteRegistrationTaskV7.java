/*
 * Asks the server to remove this device's push registration. It reads the stored device hash and
 * registration id, checks them and the two string arguments, and sends both values as a JSON body
 * in a DELETE to an api7 path built from a host and a subsystem. The outcome is only logged, and
 * every path returns an empty string.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

import okhttp3.Response;

public class DeleteRegistrationTaskV7 extends AsyncTask<String, String, String> {

    private HTTPSConnection client;

    public DeleteRegistrationTaskV7(Context mContext) {
        client = new HTTPSConnection(mContext);
    }

    @Override
    protected String doInBackground(String[] params) {

        long hash = SharedPreference.readLong("dev_hash", -1);
        String regId = SharedPreference.readString("gcm_reg_id", "");

        // -1 is the default passed to readLong, so a hash that was never stored, or an empty id,
        // stops the task before any network call.
        if (TextUtils.isEmpty(regId) || hash == -1) {
            LogUtils.LOGI("GCM DelTask", "regId and hash must be valid, deletion wont be executed");
            return "";
        }

        // Exactly two arguments are needed. The host is joined to the path with no separator
        // added, so "host/" and "sub" give "host/api7/sub/delete_android_device_token.do".
        if (params == null || params.length != 2) {
            LogUtils.LOGE("GCM DelTask", "wrong usage\n param#0 = contentHost , param#1 = subsystem");
            return "";
        }

        String url = params[0] + String.format("api7/%s/delete_android_device_token.do", params[1]);

        Gson gson = new Gson();
        JsonObject basicJson = new JsonObject();
        basicJson.add("deviceHash", new JsonPrimitive(hash));
        basicJson.add("deviceToken", new JsonPrimitive(regId));
        String requestJson = gson.toJson(basicJson);

        Response res = client.delete(url, requestJson);

        // A null Response means no HTTP reply was obtained; no stored value changes.
        if (res == null) {
            LogUtils.LOGI("GCM DelTask", "Error occurred");
            return "";
        }

        int statusCode = res.code();

        if (statusCode == 200) {
            LogUtils.LOGI("GCM DelTask", "Deleted successfully");
            // Only a 200 clears the value under noti_dev_hash; the dev_hash and gcm_reg_id entries
            // read above are left as they are.
            SharedPreference.writeString("noti_dev_hash", "");
        } else if (statusCode == 404){
            LogUtils.LOGI("GCM DelTask", "Already deleted...");
        } else {
            LogUtils.LOGI("GCM DelTask", "boom something else went wrong");
        }

        return "";

    }
}
