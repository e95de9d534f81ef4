/*
 * Fetches a page of news clusters from the URL given by URLProvider, adds local read, read-later
 * and topic state, drops clusters with blocked topics or sources, stores the rest in
 * ClusterDBAdapter and returns them in a Response. The first argument is the selected topic and
 * the second is a "true"/"false" summary flag. A static flag shared by every instance records
 * whether any fetch got past the empty-summary check; until then an empty summary is handed to
 * provider.onEmptyResponse and the listener is not called. Results are also dropped if the app
 * language changed after construction.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.LatestNewsResultModel;
import com.elnovik.model.RelatedItems;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class GetClustersTask extends RetryNetworkTask<String, Void, GetClustersTask.Response> {

    /**
     * Shared by all instances and written from background threads. It is only ever set to true
     * here, so after one fetch passes the empty-summary check, empty summaries are returned
     * normally.
     */
    private static volatile boolean succeededOnce;
    /**
     * When true, onPostExecute calls neither onSuccess nor onError, because the empty result was
     * already passed to the provider.
     */
    private boolean ignoreResponse;
    private Handler handler;
    private Context context;
    /**
     * Number of clusters received before any filtering, kept next to the filtered count in the
     * Response.
     */
    int totalFetched;
    List<Clusters> dataList;
    private String selectedTopic;
    private int maxResults;
    private boolean isLazyLoad;
    private final TaskListener<Response> listener;
    /**
     * Language captured at construction; onPostExecute compares it with the current one.
     */
    private String language;
    private final URLProvider provider;
    private int perspective;

    public GetClustersTask(Context context, boolean isLazyLoad, URLProvider provider, TaskListener<Response> listener, int perspective) {
        super(context);
        this.context = context;
        this.perspective = perspective;
        this.isLazyLoad = isLazyLoad;
        this.language = LocaleManager.getInstance().getCurrentLocale().getLang();
        dataList = new ArrayList<>();
        handler = new Handler(Looper.getMainLooper());

        this.listener = listener;
        this.provider = provider;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Response doInBackground(String... params) {
        // Reset at the start of each run so an earlier empty-summary outcome cannot suppress this
        // result.
        ignoreResponse = false;
        long startTime = System.currentTimeMillis();
        Response result = new Response();

        selectedTopic = params[0];

        // Both reads happen outside the try, so fewer than two arguments throws instead of
        // returning null. parseBoolean gives false for anything but "true" (in any case),
        // including null.
        boolean isSummary = Boolean.parseBoolean(params[1]);

        try {
            final String response = execute(provider.provideURL());

            if (TextUtils.isEmpty(response)) {
                LogUtils.LOGD("TASK GetClustersTask got empty response");
                return null;
            }

            Gson gson = new Gson();
            LatestNewsResultModel latestNewsResult = gson.fromJson(response, LatestNewsResultModel.class);

            // The empty-summary branch needs a non-null, empty cluster list; a null list does not
            // trigger it.
            if (!succeededOnce && isSummary && latestNewsResult.clusters != null && latestNewsResult.clusters.isEmpty()) {
                provider.onEmptyResponse(perspective);
                ignoreResponse = true;
                return null;
            }

            succeededOnce = true;

            maxResults = latestNewsResult.maxResults;

            if (!latestNewsResult.getClusters().isEmpty()) {


                totalFetched = latestNewsResult.getClusters() != null ? latestNewsResult.getClusters().size() : 0;

                // Topic filtering and enrichment happen first, then blocked sources are removed
                // from the result list in place.
                dataList = getUpdatedClusterList(latestNewsResult.getClusters(), context, selectedTopic);
                filterBlockedSources(dataList, context);

                // fetches the latest comments of the shown items
                CommentsManager commentsManager = CommentsManager.getInstance(context);
                // Ids come from each surviving cluster's shown item, so comments are fetched only
                // for clusters that passed both filters.
                long[] itemIdsList = new long[dataList.size()];
                for (int i = 0; i < dataList.size(); i++) {
                    itemIdsList[i] = dataList.get(i).getShowedItem().getItemID();
                }
                commentsManager.fetchLatestComments(itemIdsList);

            }

            ClusterDBAdapter clusterDBAdapter = ClusterDBAdapter.getInstance(context);

            // If the response held no clusters, dataList stays the empty list from the constructor
            // and nothing is stored.
            if(dataList.size()>0){
                clusterDBAdapter.storeClusters(dataList, selectedTopic);
            }

            long time = System.currentTimeMillis() - startTime;


            AnalyticsManager.log(
                    "Summary loaded",
                    EventParameter.from("Selected topic", selectedTopic),
                    EventParameter.from("Load time", time)
            );

            result.data = dataList;
            result.isLazyLoad = isLazyLoad;
            result.language = language;
            result.maxResults = maxResults;
            // Perspective is read from the provider when the fetch ends, not taken from the
            // constructor argument.
            result.perspective = provider.getCurrentPerspective();
            result.totalItemsFetchedInTask = totalFetched;
           result.selectedTopic = selectedTopic;

            // Example: 20 clusters received, 3 dropped for topics and 2 for sources give
            // totalItemsFetchedInTask 20 and totalFilteredItemsFetchedInTask 15.
            result.totalFilteredItemsFetchedInTask = result.data != null ? result.data.size() : 0;

        } catch (Exception e) {
            LogUtils.LOGW("TASK", "Error " + e.getMessage());
            // Any failure, such as parsing, a database call or a null field, returns null and is
            // reported as onError unless the empty-summary flag is set.
            return null;
        }

        return result;
    }

    @Override
    protected void onPostExecute(final Response result) {
        super.onPostExecute(result);

        // A result that arrives after the language changed is dropped with no callback at all.
        if (!ignoreResponse && listener != null && !isCancelled() && language.equals(LocaleManager.getInstance().getCurrentLocale().getLang())) {
            if (result != null)
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(result);
                    }
                });
            else
                listener.onError();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        LogUtils.LOGD("TASK", "Perspective " + perspective + " canceled");
    }

    /**
     * Works on each cluster in order. It sets the topic name from the last filedUnder entry and
     * the read and read-later flags from readClusterMap (index 0 is read, index 1 is read later,
     * false when absent), then the selected topic. It keeps the cluster only if it is not blocked,
     * refreshing the first related item's photo. Read-later item ids are then applied to every
     * cluster, kept or not, and can set a cluster's readLater to true over the map value.
     */
    public static List<Clusters> getUpdatedClusterList(List<Clusters> mClusterList, Context context, String selectedTopic) {
        HashMap<Long, boolean[]> readClusterMap = ItemMetaDataDbAdapter.getInstance(context).getReadClusterMap();
        List<Long> readLaterItemsCache = ItemMetaDataDbAdapter.getInstance(context).getReadLaterItemsIds();
        List<String> blockedTopics = TopicDBAdapter.getInstance(context).getBlockedTopicName();
        List<Clusters> clusterList = new ArrayList<>();

        // Stays null only for an empty input, and then the loop never runs, so isClusterBlocked is
        // never given null.
        HashSet<String> blockedTopicSet = null;

        if (!mClusterList.isEmpty()) {
            blockedTopicSet = new HashSet<>(blockedTopics);
        }

        for (int i = 0; i < mClusterList.size(); i++) {

            Clusters cluster = mClusterList.get(i);
            List<Clusters.FileUnder> filedUnder = cluster.getFiledUnder();
            if (filedUnder != null && !filedUnder.isEmpty()) {
                Clusters.FileUnder fileUnder = filedUnder.get(filedUnder.size() - 1);
                String topicName = fileUnder.get_1();
                cluster.setTopicName(topicName);
            }

            if (readClusterMap.containsKey(cluster.getClusterID())) {
                cluster.setClusterRead(readClusterMap.get(cluster.getClusterID())[0]);   // sets the read status on cluster level
                cluster.setReadLater(readClusterMap.get(cluster.getClusterID())[1]);   // sets the read later status on cluster level
            } else {
                cluster.setClusterRead(false);
                cluster.setReadLater(false);
            }

            cluster.setSelectedTopicName(selectedTopic);

            if (!ClusterDBAdapter.isClusterBlocked(cluster, blockedTopicSet)) {
                // Kept clusters must have at least one related item, or get(0) throws.
                cluster.getRelatedItems().get(0).updatePhoto();
                clusterList.add(cluster);
            }

        /* Check read later status*/
            for (RelatedItems item : cluster.getRelatedItems()) {

                // readLaterItemsCache is a List, so each check scans it linearly.
                if (readLaterItemsCache.contains(item.getItemID())) {
                    item.setReadLater(true);
                    cluster.setReadLater(true);
                }
            }
        }
        return clusterList;
    }

    /**
     * Removes clusters from the given list in place, so the list must support Iterator.remove. A
     * cluster is dropped when no related items remain after its blocked sources are filtered out.
     */
    public static void filterBlockedSources(List<Clusters> clusters, Context context) {
        HashSet<String> sources = new HashSet<>(SourceDBAdapter.getInstance(context).getAllSourcesNames());

        for (Iterator<Clusters> iterator = clusters.iterator(); iterator.hasNext(); ) {
            Clusters cluster = iterator.next();
            cluster.filterBlockedSources(sources);
            if(cluster.getRelatedItemsFiltered().isEmpty())
                iterator.remove();
        }
    }

    /**
     * Callbacks through which the caller supplies the URL, handles the empty first summary and
     * reports the current perspective.
     */
    public interface URLProvider {
        String provideURL();
        void onEmptyResponse(int perspective);
        int getCurrentPerspective();
    }

    /**
     * Inner (non-static) class, so each Response holds a reference to the task that created it.
     */
    public class Response {
        public List<Clusters> data;
        public String selectedTopic;
        public int maxResults;
        public boolean isLazyLoad;
        public int totalItemsFetchedInTask;
        public int totalFilteredItemsFetchedInTask;
        public String language;
        public int perspective;

        @Override
        public String toString() {
            return "Response{" +
                    "data=" + data +
                    ", selectedTopic='" + selectedTopic + '\'' +
                    ", maxResults=" + maxResults +
                    ", isLazyLoad=" + isLazyLoad +
                    ", totalItemsFetchedInTask=" + totalItemsFetchedInTask +
                    ", totalFilteredItemsFetchedInTask=" + totalFilteredItemsFetchedInTask +
                    ", language='" + language + '\'' +
                    ", perspective=" + perspective +
                    '}';
        }
    }
}
