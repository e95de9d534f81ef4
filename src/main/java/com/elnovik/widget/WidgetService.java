/*
 * Supplies the rows of a home-screen widget's list. onDataSetChanged reads the widget_mode
 * preference and requests up to twenty clusters for All News or My Topics. If that fetch fails, it
 * reads the clusters stored locally under the same tab name, then keeps each cluster's shown item
 * unless it is a video. getViewAt builds one row per item along with a click fill-in intent. items
 * and itemIds are replaced together at the end of each refresh, so their indexes stay aligned.
 */
package com.elnovik.widget;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.google.gson.Gson;
import com.elnovik.R;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.LatestNewsResultModel;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Topic;
import com.elnovik.tasks.GetClustersTask;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the feed of the widget: All News or My Topics (pref "widget_mode")
 */
public class WidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetViewsFactory(getApplicationContext());
    }

    static class WidgetViewsFactory implements RemoteViewsFactory {
        private static final String TAG = "WidgetService";
        private static final int ITEM_COUNT = 20;
        private final Context context;
        private List<RelatedItems> items = new ArrayList<>();
        private long[] itemIds = new long[0];

        WidgetViewsFactory(Context context) {
            this.context = context;
        }

        @Override
        public void onCreate() {
        }

        /**
         * Fetches the feed, or reads the clusters stored by the app when it cannot
         */
        @Override
        public void onDataSetChanged() {
            // Any stored mode other than My Topics is treated as All News.
            boolean myTopics = SharedPreference.readInteger("widget_mode", WidgetProvider.MODE_ALL_NEWS)
                    == WidgetProvider.MODE_MY_TOPICS;
            String tab = context.getString(myTopics ? R.string.my_topics : R.string.all_news);
            // Null means the fetch failed. An empty list means no followed topics were found,
            // which skips the database fallback and leaves the widget empty.
            List<Clusters> clusters = fetchClusters(myTopics, tab);
            if (clusters == null) {
                clusters = ClusterDBAdapter.getInstance(context).getAllClustersByTopic(tab, false);
            }
            List<RelatedItems> newItems = new ArrayList<>();
            if (clusters != null) {
                for (Clusters cluster : clusters) {
                    RelatedItems item = cluster.getShowedItem();
                    if (item != null && !item.isVideo()) {
                        newItems.add(item);
                    }
                }
            }
            // The ids are kept in the same order as the items, so the index sent with a click
            // points at the matching id.
            long[] ids = new long[newItems.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = newItems.get(i).getItemID();
            }
            items = newItems;
            itemIds = ids;
        }

        private List<Clusters> fetchClusters(boolean myTopics, String tab) {
            LocaleManager localeManager = LocaleManager.getInstance();
            String url;
            if (myTopics) {
                List<Topic> topics = TopicDBAdapter.getInstance(context).getTopicsByTypeIn(Arrays.asList(0, 3));
                if (topics == null || topics.isEmpty()) {
                    return new ArrayList<>();
                }
                // The request is always for the first page (offset 0) with ITEM_COUNT entries.
                url = localeManager.getMyTopicsURL(0, ITEM_COUNT, Constants.PERSPECTIVE_MAJOR, topics);
            } else {
                url = localeManager.getAllNewsURL(0, ITEM_COUNT, Constants.PERSPECTIVE_MAJOR);
            }
            String json = new HTTPSConnection(context).getDataFromServer(url);
            // A null or empty response counts as a failed fetch, so the stored clusters are used
            // instead.
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            try {
                LatestNewsResultModel result = new Gson().fromJson(json, LatestNewsResultModel.class);
                List<Clusters> clusters = GetClustersTask.getUpdatedClusterList(result.getClusters(), context, tab);
                GetClustersTask.filterBlockedSources(clusters, context);
                return clusters;
            } catch (Exception e) {
                LogUtils.LOGW(TAG, "Could not read widget feed " + e.getMessage());
                return null;
            }
        }

        @Override
        public void onDestroy() {
            items.clear();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RelatedItems item = items.get(position);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_list_item);
            views.setTextViewText(R.id.widget_item_title, item.getTitle());
            views.setTextViewText(R.id.widget_item_source, item.getAssociatedSource());

            // completes the click template of WidgetProvider: READ_ACTION with the item and ItemViewActivity extras
            Intent fillInIntent = new Intent(WidgetProvider.READ_ACTION);
            fillInIntent.putExtra("uri", item.getUri());
            fillInIntent.putExtra("title", item.getTitle());
            fillInIntent.putExtra("associatedSource", item.getAssociatedSource());
            // The position travels as a string under "position" and as an int under bundle_index.
            fillInIntent.putExtra("position", String.valueOf(position));
            // The whole id array goes with every click, so the opened screen receives every widget
            // item together with the index that was tapped.
            fillInIntent.putExtra("bundle_key_id", itemIds);
            fillInIntent.putExtra("bundle_index", position);
            fillInIntent.putExtra("bundle_rel_item_id", item.getItemID());
            fillInIntent.putExtra("bundle_showing_cluster", true);
            views.setOnClickFillInIntent(R.id.widget_item, fillInIntent);
            return views;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the host use its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids and hasStableIds is false, so the host treats the rows as new
            // after each refresh.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }
}
