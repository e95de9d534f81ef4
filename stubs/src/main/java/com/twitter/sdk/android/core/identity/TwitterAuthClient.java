// Stand-in for Twitter Kit 3.x (com.twitter.sdk.android.core): plain sign-in, no network.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.Random;
import java.util.UUID;

/**
 * Authorizes at once with a new plain session (there is no Twitter to ask), makes it the active session and
 * answers the callback on the main thread.
 */
public class TwitterAuthClient {

    public void authorize(Activity activity, final Callback<TwitterSession> callback) {
        long userId = 1 + new Random().nextInt(Integer.MAX_VALUE);
        TwitterAuthToken token = new TwitterAuthToken(UUID.randomUUID().toString(), UUID.randomUUID().toString());
        final TwitterSession session = new TwitterSession(token, userId, "user" + userId);
        TwitterCore.getInstance().getSessionManager().setActiveSession(session);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.success(new Result<>(session));
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // authorize() completes without an activity of its own: no result to collect here
    }
}
