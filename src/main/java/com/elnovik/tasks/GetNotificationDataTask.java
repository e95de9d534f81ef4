/*
 * Loads the current user's profile and engagements together with the first page of notification
 * clusters in the background. A caller-supplied Mapper then combines both into one result of type
 * T for a TaskListener. doInBackground first calls getUserProfileResponse, which sends two
 * requests built from the credentials captured in the constructor. It then fetches and parses the
 * notifications JSON and drops clusters from blocked sources. onPostExecute reports onError for a
 * null mapped result or a cancelled task, and onSuccess otherwise.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.elnovik.R;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.InFeed;
import com.elnovik.model.LatestNewsResultModel;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserProfile;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.HttpUrl;

public class GetNotificationDataTask<T> extends RetryNetworkTask<Void, Void, T> {
   private TaskListener <T> listener;
   private Mapper <T> mapper;
   protected final String networkName;
   protected final String serverKey;
   protected final String userName;

   /**
    * Credentials are read once here, from the logged-in account or else from the silent one, so a
    * later login change does not affect this task.
    */
   public GetNotificationDataTask(Context context, TaskListener <T> listener, Mapper <T> mapper) {
      super(context);
      this.mapper = mapper;
      this.listener = listener;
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

   @Override
   protected T doInBackground(Void... params) {
      if (isCancelled()) return null;

      GetUserProfileTask.Response response = getUserProfileResponse();
      if (isCancelled()) return null;

      // This url is used only for the path logged on a parse error; the request below builds the
      // same notifications URL, offset 0 with 10 items.
      String url = LocaleManager.getInstance().getNotificationsURL(0, 10);
      List<Clusters> result = new ArrayList<>();
      try {
         String jsonResult = execute(LocaleManager.getInstance().getNotificationsURL(0, 10));
         // An empty or null body leaves result as the empty list created above.
         if (!TextUtils.isEmpty(jsonResult)) {
            LatestNewsResultModel newsResultModel = new Gson().fromJson(jsonResult, LatestNewsResultModel.class);
            result = GetClustersTask.getUpdatedClusterList(newsResultModel.getClusters(), this.context, this.context.getString(R.string.notifications));
            GetClustersTask.filterBlockedSources(result, context);
         }
      } catch (JsonSyntaxException e) {
         HashMap<String, String> params1 = new HashMap<>();
         params1.put("URLPath", HttpUrl.parse(url).encodedPath());
         params1.put("ErrorMessage", e.getMessage());
         FlurryAgent.logEvent("Server response parsing error", params1);
      }

      // The mapper runs even if the profile response is null or no clusters were parsed, so it
      // must handle both; result itself is never null here.
      return mapper.map(response, result);
   }

   @Override
   protected void onPostExecute(T result) {
      if (listener != null) {
        if (result == null || isCancelled()) {
           listener.onError();
        } else {
           listener.onSuccess(result);
        }
      }
   }

   public interface Mapper<T> {
      T map(GetUserProfileTask.Response response, List <Clusters> notifications);
   }

   /**
    * Returns null if the task is cancelled between the two requests, or if the profile or
    * engagement list fails to parse; inFeeds may be null in a returned response.
    */
   protected GetUserProfileTask.Response getUserProfileResponse() {
      UserProfileManager manager = UserProfileManager.getInstance(context);
      String url = UserProfileManager.URL_PERSONAL_PROFILE_SUBSYSTEM;

      JsonObject requestBody = manager.getUserProfileJsonObject(
         networkName, serverKey, userName);
      String responseData = execute(url, requestBody);
      UserProfile userProfile = manager.parseUserProfileResponse(responseData);

      if (isCancelled()) return null;
      // The same requestBody gets timezone and locale added before it is reused for the
      // engagements request.
      CommentsManager.addTZAndLocale(requestBody);

      responseData = execute(UserProfileManager.URL_PERSONAL_ENG, requestBody);
      ArrayList<UserEngagement> engagements = manager.parseUserEngagementResponse(responseData);
      ArrayList<InFeed> inFeeds = manager.parseInFeedsResponse(responseData);
      if (engagements != null && userProfile != null) {
         GetUserProfileTask.Response response = new GetUserProfileTask.Response();
         response.engagements = engagements;
         response.userProfile = userProfile;
         response.inFeeds = inFeeds;
         return response;
      }
      return null;
   }

   /**
    * Adds a cluster list to the profile, engagement and in-feed fields of Response.
    */
   public static class NotificationsResponse extends GetUserProfileTask.Response {
      public List <Clusters> clusters;
   }
}
