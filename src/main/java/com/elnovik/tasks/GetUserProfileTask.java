/*
 * Loads the user's profile and engagements with two requests from the same request body. The first
 * request returns the profile. The second request, made after timezone and locale are added to the
 * body, returns both the engagement list and the in-feed list. The parts are packed into a
 * Response and given to a TaskListener3 as engagements, in-feeds and profile. One constructor
 * picks logged-in or silent CommentsManager credentials, and the other takes them explicitly.
 */
package com.elnovik.tasks;

import android.content.Context;

import com.google.gson.JsonObject;
import com.elnovik.model.InFeed;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserProfile;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;

import java.util.ArrayList;

public class GetUserProfileTask extends RetryNetworkTask<Void, Void, GetUserProfileTask.Response> {
    /**
     * May be null, in which case nothing is reported.
     */
    private TaskListener3<ArrayList<UserEngagement>, ArrayList<InFeed>, UserProfile> listener;

    protected final String networkName;
    protected final String serverKey;
    protected final String userName;

    public GetUserProfileTask(Context context) {
        super(context);
        if (CommentsManager.isLoggedIn()) {
            networkName = CommentsManager.getNetworkName();
            serverKey = CommentsManager.getServerKey();
            userName = CommentsManager.getUserName();
        } else {
            networkName = CommentsManager.getSilentNetworkName();
            serverKey = CommentsManager.getSilentServerKey();
            userName = CommentsManager.getSilentUserName();
        }
    }

    /**
     * Because onPostExecute reads the listener when the task completes, it must be set before then
     * to receive the outcome.
     */
    public void setListener(TaskListener3<ArrayList<UserEngagement>, ArrayList<InFeed>, UserProfile> listener1) {
        this.listener = listener1;
    }
    public GetUserProfileTask(Context context, String networkName, String serverKey, String userName, TaskListener3<ArrayList<UserEngagement>, ArrayList<InFeed>, UserProfile> listener) {
        super(context);
        this.networkName = networkName;
        this.serverKey = serverKey;
        this.userName = userName;
        this.listener = listener;
    }
    @Override
    protected GetUserProfileTask.Response doInBackground(Void... params) {
        return getResponse();
    }

    /**
     * Returns null if cancelled after the profile request, or if the profile or engagements fail
     * to parse. A null inFeeds list does not make it fail.
     */
    protected GetUserProfileTask.Response getResponse() {
        UserProfileManager manager = UserProfileManager.getInstance(context);
        String url = UserProfileManager.URL_PERSONAL_PROFILE_SUBSYSTEM;

        JsonObject requestBody = manager.getUserProfileJsonObject(
                networkName, serverKey, userName);
        String responseData = execute(url, requestBody);
        UserProfile userProfile = manager.parseUserProfileResponse(responseData);

        if (isCancelled()) return null;
        // The profile request is sent without timezone and locale, and the engagements request is
        // sent with them.
        CommentsManager.addTZAndLocale(requestBody);

        responseData = execute(UserProfileManager.URL_PERSONAL_ENG, requestBody);
        ArrayList<UserEngagement> engagements = manager.parseUserEngagementResponse(responseData);
        ArrayList<InFeed> inFeeds = manager.parseInFeedsResponse(responseData);
        if (engagements != null && userProfile != null) {
            Response response = new Response();
            response.engagements = engagements;
            response.userProfile = userProfile;
            response.inFeeds = inFeeds;
            return response;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Response response) {
        super.onPostExecute(response);
        if (listener != null) {
            // A cancelled task or a null response is reported as onError.
            if (response == null || isCancelled()) {
                listener.onError();
            } else {
                listener.onSuccess(response.engagements, response.inFeeds, response.userProfile);
            }
        }
    }
    /**
     * Holds the combined profile data, and is also built by GetNotificationDataTask.
     */
    public static class Response {
        public UserProfile userProfile;
        public ArrayList<UserEngagement> engagements;
        public ArrayList<InFeed> inFeeds;
    }

}
