/*
 * Fetches a user's profile and that user's posts on a background thread, then reports the outcome
 * to a listener. The network name, server key and user name come either from the constructor
 * arguments or from CommentsManager. getResponse sends a profile request, parses the reply, and
 * then reuses the same request JSON to fetch the posts. It stores a view model for each post in
 * DataManager and packs the profile and posts into a Response. Any failure yields null, which
 * onPostExecute reports as an error.
 */
package com.elnovik.tasks;

import android.content.Context;

import com.google.gson.JsonObject;
import com.elnovik.data.DataManager;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.model.UserProfile;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;

import java.util.List;

public class UserProfileAndPostsTask extends RetryNetworkTask<Void, Void, UserProfileAndPostsTask.Response> {
    protected final String networkName, serverKey, userName;
    private TaskListener<Response> listener;
    public static class Response {
        public UserProfile userProfile;
        public List<SoapboxEntry> posts;
    }

    public void setListener(TaskListener<Response> listener) {
        this.listener = listener;
    }

    public UserProfileAndPostsTask(Context context) {
        super(context);

        // Uses the logged-in identity when there is one, otherwise the silent credentials, so the
        // request always carries some identity.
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

    public UserProfileAndPostsTask(Context context, String networkName, String serverKey, String userName, TaskListener<Response> listener) {
        super(context);

        this.networkName = networkName;
        this.serverKey = serverKey;
        this.userName = userName;
        this.listener = listener;
    }

    @Override
    protected Response doInBackground(Void... params) {
        return getResponse();
    }

    /**
     * Returns null when the task is cancelled after the profile call, when the parsed profile or
     * the post list is null, or when anything throws; onPostExecute treats null as failure.
     */
    protected Response getResponse(){
        try {
            UserProfileManager userProfileManager = UserProfileManager.getInstance(context);
            String url = UserProfileManager.URL_PERSONAL_PROFILE_SUBSYSTEM;
            JsonObject requestJObj = userProfileManager.getUserProfileJsonObject(networkName, serverKey, userName);
            String userProfile = execute(url, requestJObj);
            UserProfile userProfileObj = userProfileManager.parseUserProfileResponse(userProfile);

            // Cancellation is checked only here. A cancel during the blocking posts fetch is
            // instead caught by the isCancelled check in onPostExecute.
            if (isCancelled()){
                return null;
            }

            ElnoVikApplication app = ElnoVikApplication.getApp(context);
            // The posts lookup takes the same JSON built for the profile request, and blockingGet
            // holds this background thread until the result arrives.
            List<SoapboxEntry> posts = app.getAppComponent().provideManagersProvider().getSoapboxManager()
                    .getUserGeneratedContentForUser(requestJObj).blockingGet();

            if (posts != null && userProfileObj != null) {
                // Every post's view model is stored in DataManager before the response is built,
                // so the storage happens even if the task is cancelled afterwards.
                for(SoapboxEntry se : posts) {
                    SoapboxViewModel soapboxViewModel = SoapboxViewModel.create(se);
                    DataManager.getInstance().storeSoapboxViewModel(soapboxViewModel);
                }
                Response response = new Response();
                response.userProfile = userProfileObj;
                response.posts = posts;
                return response;
            }
        } catch (Exception e) {
            e.printStackTrace();;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Response response) {
        // Without a listener the result is dropped. A null response and a cancelled task both lead
        // to onError.
        if (listener != null) {
            if (response != null && !isCancelled()) {
                listener.onSuccess(response);
            } else {
                listener.onError();
            }
        }
    }
}
