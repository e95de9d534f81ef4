/*
 * Gives AsyncTask subclasses two blocking request helpers, called from doInBackground. Each tries
 * up to MAX_ATTEMPTS times and stops early once the task is cancelled. Between attempts,
 * waitBeforeRetry sleeps for a growing delay. Both helpers return null when they give up, so
 * subclasses must treat null as failure.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.elnovik.connection.HTTPSConnection;
import com.elnovik.utilities.LogUtils;
import com.google.gson.JsonObject;

import okhttp3.Response;

/**
 * AsyncTask base of the network tasks: GET / POST JSON through HTTPSConnection, retrying a failed request.
 */
public abstract class RetryNetworkTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private static final String TAG = "RetryNetworkTask";
    private static final int MAX_ATTEMPTS = 3;
    private static final long RETRY_DELAY_MS = 500;

    protected Context context;
    private final HTTPSConnection connection;

    public RetryNetworkTask(Context context) {
        this.context = context;
        this.connection = new HTTPSConnection(context);
    }

    /**
     * GET url; returns the body, or null when every attempt failed.
     */
    protected String execute(String url) {
        for (int attempt = 1; attempt <= MAX_ATTEMPTS && !isCancelled(); attempt++) {
            try {
                String response = connection.getDataFromServer(url);
                // An empty body counts as a failed attempt and is retried, like an exception.
                if (!TextUtils.isEmpty(response)) {
                    return response;
                }
            } catch (Exception e) {
                LogUtils.LOGW(TAG, "GET " + url + " failed: " + e.getMessage());
            }
            waitBeforeRetry(attempt);
        }
        return null;
    }

    /**
     * POST body as JSON to url; returns the answer's body, or null when the server refused it or every attempt failed.
     */
    protected String execute(String url, JsonObject body) {
        for (int attempt = 1; attempt <= MAX_ATTEMPTS && !isCancelled(); attempt++) {
            try {
                Response response = connection.post(url, body.toString());
                if (response != null) {
                    // Only a missing response or an exception is retried; any HTTP answer,
                    // successful or not, ends the loop.
                    if (response.isSuccessful()) {
                        return response.body().string();
                    }
                    LogUtils.LOGW(TAG, "POST " + url + " answered " + response.code());
                    response.close();
                    return null;
                }
            } catch (Exception e) {
                LogUtils.LOGW(TAG, "POST " + url + " failed: " + e.getMessage());
            }
            waitBeforeRetry(attempt);
        }
        return null;
    }

    private void waitBeforeRetry(int attempt) {
        // There is no sleep after the last attempt or once the task is cancelled. Delays are 500
        // ms times the attempt number, so three failures wait 500 ms and then 1000 ms.
        if (attempt < MAX_ATTEMPTS && !isCancelled()) {
            try {
                Thread.sleep(RETRY_DELAY_MS * attempt);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that sleep cleared, so the thread's interrupted
                // state stays visible.
                Thread.currentThread().interrupt();
            }
        }
    }
}
