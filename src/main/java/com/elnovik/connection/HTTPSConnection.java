/*
 * Runs plain HTTP requests through one lazily built OkHttpClient shared by every instance. The
 * synchronous methods run on the calling thread and report failure as null or as an IOException.
 * The async methods hand the call to OkHttp and report back through a Callback.
 */
package com.elnovik.connection;

import android.content.Context;

import com.elnovik.utilities.LogUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Thin wrapper over one shared OkHttpClient for the plain (non Retrofit) requests of the app.
 */
public class HTTPSConnection {
    private static final String TAG = "HTTPSConnection";

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * The shared client, created on the first getClient call and kept in a static field from then
     * on.
     */
    private static OkHttpClient client;

    private final OkHttpClient mClient;

    public HTTPSConnection(Context context) {
        mClient = getClient(context);
    }

    /**
     * Synchronized so that concurrent first calls build just one client. The client connects
     * within 8 seconds, waits at most 10 seconds on reads and passes every call through
     * ServerKeyRecoveryInterceptor.
     */
    public static synchronized OkHttpClient getClient(Context context) {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(8, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .addInterceptor(new ServerKeyRecoveryInterceptor())
                    .build();
        }
        return client;
    }

    /**
     * Synchronous GET
     *
     * @return the response body, or null when the request failed
     */
    public String getDataFromServer(String url) {
        Request request = new Request.Builder().url(url).build();
        // try-with-resources closes the response on every path, after the body has been read into
        // a string.
        try (Response response = mClient.newCall(request).execute()) {
            if (response.isSuccessful()) {
                return response.body().string();
            }
            // A non-2xx status is only logged, so the caller gets the same null as for a network
            // error.
            LogUtils.LOGW(TAG, "GET " + url + " failed with " + response.code());
        } catch (IOException e) {
            LogUtils.LOGW(TAG, "GET " + url + " failed " + e.getMessage());
        }
        return null;
    }

    public void getDataAsync(String url, Callback callback) {
        Request request = new Request.Builder().url(url).build();
        // OkHttp calls the callback on its own background thread, not the main thread.
        mClient.newCall(request).enqueue(callback);
    }

    /**
     * Synchronous POST of a json body. The caller reads and closes the response.
     */
    public Response post(String url, String json) throws IOException {
        Request request = new Request.Builder().url(url).post(RequestBody.create(JSON, json)).build();
        // An IOException reaches the caller, and a non-2xx response is returned as is.
        return mClient.newCall(request).execute();
    }

    public void postDataAsync(String url, String json, Callback callback) {
        Request request = new Request.Builder().url(url).post(RequestBody.create(JSON, json)).build();
        mClient.newCall(request).enqueue(callback);
    }

    /**
     * Synchronous DELETE with a json body
     *
     * @return the response, or null when the request failed
     */
    public Response delete(String url, String json) {
        Request request = new Request.Builder().url(url).delete(RequestBody.create(JSON, json)).build();
        try {
            // Unlike getDataFromServer, a non-2xx response is returned here, and only an
            // IOException turns into null.
            return mClient.newCall(request).execute();
        } catch (IOException e) {
            LogUtils.LOGW(TAG, "DELETE " + url + " failed " + e.getMessage());
            return null;
        }
    }

    /**
     * Fire and forget PUT without a body
     */
    public void putAsync(String url) {
        // OkHttp requires a body for PUT, so an empty one with no media type is sent.
        Request request = new Request.Builder().url(url).put(RequestBody.create(null, new byte[0])).build();
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.LOGW(TAG, "PUT " + url + " failed " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                LogUtils.LOGI(TAG, "PUT " + url + " " + response.code());
                // Closing releases the connection, since nothing else reads this response.
                response.close();
            }
        });
    }
}
