/*
 * Fetches topic names from the server in one of two modes, chosen at construction: the locale's
 * popular sections list, or autocomplete results for a search string passed as params[0]. Either
 * response is parsed as a JSON array of strings. Each name becomes a Topic whose type, followed
 * flag and locale come from TopicDBAdapter when the name is stored there. In popular mode a
 * successful parse also caches the raw JSON in SharedPreference under "popular_topics_result", and
 * a parse failure removes that entry. Results reach the listener only if the task is not
 * cancelled.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;
import com.elnovik.model.Topic;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UrlEncoder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class GetPopularTopicTask extends
    RetryNetworkTask<String, String, List<Topic>> {

  private final TaskListener<List<Topic>> listener;
  /**
   * Set by onCancelled and checked only at the start of doInBackground.
   */
  private boolean isTaskCanceled = false;
  private final TopicDBAdapter topicsDBAdapter;
  private boolean isSearchTask;
  private String searchString;

  public GetPopularTopicTask(Context mContext, TaskListener<List<Topic>> listener) {
     this(mContext, false, listener);
  }
   public GetPopularTopicTask(Context mContext, boolean isFromSearch, TaskListener<List<Topic>> listener) {
     super(mContext);
    this.isSearchTask = isFromSearch;
    this.context = mContext;
    this.listener = listener;
    topicsDBAdapter = TopicDBAdapter.getInstance(this.context);
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
  }

  @Override
  protected List<Topic> doInBackground(String... params) {
    if (isTaskCanceled) {
      return null;
    }

    LocaleManager localeManager = LocaleManager.getInstance();
    SourceLocale currentLocale = localeManager.getCurrentLocale();
    // Default popular-topics URL: static content host + locale config dir + "/sections.json".
    String URL = currentLocale.getStaticContentHost() +
        currentLocale.configDir() + "/sections.json" ;
    // Search mode requires params[0]; for a query q the URL becomes host + "api4/" + subsystem +
    // "/autocomplete/" + encoded q + ".json".
    if (isSearchTask) {
      searchString = params[0];
      URL = currentLocale.getStaticContentHost() + "api4/" + currentLocale.getSubsystem() +
          "/autocomplete/" + UrlEncoder.encode(params[0]) +
          ".json";
    }
    String response = execute(URL);
    // A null or empty body yields null, which onPostExecute turns into onError.
    if (TextUtils.isEmpty(response)) {
      return null;
    }
    if (isSearchTask) {
      return parseSearchResult(response, topicsDBAdapter);
    } else {
      return parseTopicsResult(response, topicsDBAdapter);
    }

  }

  @Override
  protected void onPostExecute(List<Topic> result) {
    // A cancelled task reports nothing, not even an error.
    if (null != listener && !isCancelled()) {
      if (null != result) {
        listener.onSuccess(result);
      } else {
        listener.onError();
      }
    }
  }

  /**
   * Only JsonSyntaxException is caught here; in that case the cached result is removed and null is
   * returned.
   */
  public static List<Topic> parseTopicsResult(String topicsResult, TopicDBAdapter topicsDBAdapter) {
    try {

      List<Topic> topicslist = new ArrayList<Topic>();
      Gson gson = new Gson();
      Type GET_TOPICS_RESULT = new TypeToken<String[]>() {
      }.getType();
      String[] topics = gson.fromJson(topicsResult, GET_TOPICS_RESULT);
      initTopics(topicsDBAdapter, topics, topicslist);

      SharedPreference.writeString("popular_topics_result", topicsResult);
      return topicslist;
    } catch (JsonSyntaxException e) {
      SharedPreference.removeKey("popular_topics_result");
    }
    return null;
  }

    /**
     * Appends to topicslist in array order. A name not found in the database gets type -1 and the
     * current locale's language, and its followed flag keeps the Topic default.
     */
    public static void initTopics(TopicDBAdapter topicDBAdapter, String[] topics, List<Topic> topicslist) {
        for (String topicName : topics) {
            Topic topic = new Topic();
            topic.setTopicName(topicName);

            Topic dbTopic = topicDBAdapter.getTopicsByName(topicName);
            if (null != dbTopic) {
                topic.setTopicType(dbTopic.getTopicType());
                topic.setFollowed(dbTopic.isFollowed());
                topic.setLocale(dbTopic.getLocale());
            } else {
                topic.setTopicType(-1);
                topic.setLocale(LocaleManager.getInstance().getCurrentLocale().getLang());
            }
            topicslist.add(topic);
        }
    }

    /**
     * Returns null for an empty response or for any exception while parsing or building topics. On
     * success it logs the result count and the search string to analytics.
     */
    private List<Topic> parseSearchResult(String response, TopicDBAdapter topicDBAdapter) {
    List<Topic> topicsList = null;
    if (!TextUtils.isEmpty(response)) {

      try {
        topicsList = new ArrayList<Topic>();
        Gson gson = new Gson();
        Type GET_TOPICS_RESULT = new TypeToken<String[]>() {}.getType();
        String[] topics = gson.fromJson(response, GET_TOPICS_RESULT);
        int numberOfSearchResults = topics.length;
        AnalyticsManager.log("User searched for topics",
                EventParameter.from("Number of search results", numberOfSearchResults),
                EventParameter.from("Search string", searchString));

        initTopics(topicDBAdapter, topics, topicsList);

      } catch (Exception ex) {
        topicsList = null;
        ex.printStackTrace();
      }
    }

    return topicsList;

  }

  @Override
  protected void onCancelled() {
    // The flag is set before the superclass handler runs.
    isTaskCanceled = true;
    super.onCancelled();
  }
}
