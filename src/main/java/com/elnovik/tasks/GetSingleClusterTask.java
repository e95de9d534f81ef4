/*
 * Downloads one cluster by the id in params[0] and merges in local read and read-later state from
 * ItemMetaDataDbAdapter. The cluster is stored under the all-news category and refreshed in
 * ClusterDBAdapter. Clusters from blocked sources are then filtered out before it is returned. The
 * listener gets onSuccess or onError unless the task was cancelled.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.elnovik.R;
import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.CommonUtilities;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class GetSingleClusterTask extends RetryNetworkTask<Long, Void, Clusters> {

    private Context mContext;
    /**
     * When true, a timestamp parameter is added to the request URL.
     */
    private final boolean fromNotification;

    public interface GetSingleClusterTaskListener {
        void onSuccess(Clusters result);

        void onError();
    }

    private final GetSingleClusterTaskListener listener;

    public GetSingleClusterTask(GetSingleClusterTaskListener listener, Context context, boolean fromNotification) {
        super(context);
        this.listener = listener;
        this.mContext = context;
        this.fromNotification = fromNotification;
    }

    @Override
    protected Clusters doInBackground(Long... params) {
        try {
            final String singleClusterURL = LocaleManager.getInstance().getSingleClusterURL(params[0]);
            // From a notification, parameter t is set to the current time in milliseconds, giving
            // each request a distinct URL.
            String responseData = execute(fromNotification ? CommonUtilities.addURLParameter(singleClusterURL, "t", String.valueOf(System.currentTimeMillis())) : singleClusterURL);
            if (!TextUtils.isEmpty(responseData)) {
                Gson gson = new Gson();
                Clusters cluster = gson.fromJson(responseData, Clusters.class);

                // Each boolean[] in the map holds the read flag at index 0 and the read-later flag
                // at index 1, as used below.
                HashMap<Long, boolean[]> readClusterMap = ItemMetaDataDbAdapter.getInstance(mContext).getReadClusterMap();
                List<Long> readLaterItemsId = ItemMetaDataDbAdapter.getInstance(mContext).getReadLaterItemsIds();
                // A cluster missing from the map is marked both unread and not read-later.
                if (readClusterMap.containsKey(cluster.getClusterID())) {
                    cluster.setClusterRead(readClusterMap.get(cluster.getClusterID())[0]);
                    cluster.setReadLater(readClusterMap.get(cluster.getClusterID())[1]);
                } else {
                    cluster.setClusterRead(false);
                    cluster.setReadLater(false);
                }
                // If any related item's id is in the read-later list, that item and the whole
                // cluster are marked read-later, even when the map said false.
                for (RelatedItems item : cluster.getRelatedItems()) {
                    if (readLaterItemsId.contains(item.getItemID())) {
                        item.setReadLater(true);
                        cluster.setReadLater(true);
                    }
                }
                // Storing and refreshing happen before blocked sources are filtered out below.
                ClusterDBAdapter.getInstance(mContext).storeClusters(Collections.singletonList(cluster), mContext.getString(R.string.all_news));
                ClusterDBAdapter.getInstance(mContext).refreshCluster(cluster);

                SourceDBAdapter sourceDBAdapter = SourceDBAdapter.getInstance(mContext);
                cluster.filterBlockedSources(new HashSet<>(sourceDBAdapter.getAllSourcesNames()));
                return cluster;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Clusters result) {
        // Callbacks are skipped when the task is cancelled.
        super.onPostExecute(result);
        if (listener != null) {
            if (!isCancelled()) {
                if (result == null) {
                    listener.onError();
                } else {
                    listener.onSuccess(result);
                }
            }
        }
    }
}
