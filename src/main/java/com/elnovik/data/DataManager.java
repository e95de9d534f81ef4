package com.elnovik.data;

import android.text.TextUtils;
import android.util.Log;

import androidx.collection.LongSparseArray;

import com.elnovik.data.cache.CachedDataWrapper;
import com.elnovik.features.soapbox.QuestionViewModel;
import com.elnovik.features.soapbox.SoapboxAnswer;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxPoll;
import com.elnovik.features.soapbox.SoapboxPost;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.model.Clusters;
import com.elnovik.tasks.GetNotificationDataTask;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Singleton in-memory store for clusters, soapbox view models, item ids per cluster and
 * notification data.
 */
public class DataManager {

    private static final String TAG = "DataManager";

    private List<Clusters> emptyList = Collections.emptyList();

    public static DataManager mInstance;

    private HashMap<String, List<Clusters>> clustersData = new HashMap<>();

    /**
     * Feed lists per mailbox, each wrapped with an expiry policy.
     */
    private HashMap<String, CachedDataWrapper<List<SoapboxViewModel>>> soapboxFeedEntries
            = new HashMap<>();

    /**
     * Contains Soapbox Question view models where keys are mailbox ids and values are
     * the question view models keyed by item id
     */
    private HashMap<String, LongSparseArray<QuestionViewModel>> soapboxQuestionViewModels =
            new HashMap<>();

    /**
     * Contains Soapbox Poll view models where keys are mailbox ids and values are the poll view
     * models keyed by item id
     */
    private HashMap<String, LongSparseArray<SoapboxViewModel<SoapboxPoll>>>
            soapboxPollViewModels = new HashMap<>();

    /**
     * Contains Soapbox Post view models where keys are mailbox ids and values are the post view
     * models keyed by item id
     */
    private HashMap<String, LongSparseArray<SoapboxViewModel<SoapboxPost>>>
            soapboxPostViewModels = new HashMap<>();

    /**
     * Contains Soapbox Answer view models where keys are mailbox ids and values are the answer view
     * models keyed by item id
     */
    private HashMap<String, LongSparseArray<SoapboxViewModel<SoapboxAnswer>>>
            soapboxAnswersModels = new HashMap<>();

    /**
     * This map contains item ids per cluster id, so if we get the same cluster from different
     * places, we can get all item ids related to that cluster from here.
     */
    private LongSparseArray<HashSet<Long>> itemsIdsMap = new LongSparseArray<>(100);

    private GetNotificationDataTask.NotificationsResponse notificationData;

    public static DataManager getInstance() {
        if (mInstance == null) {
            mInstance = new DataManager();
        }
        return mInstance;
    }

    private DataManager() {
    }

    /**
     * Store list of clusters in memory, replacing any clusters already stored under the same key
     *
     * @param clusters           list of clusters to be cached
     * @param navigationKey      what sort of clusters these are; used as part of the key to fetch
     *                           them later
     * @param topicNavigationKey works in conjunction with navigationKey; the topic these clusters
     *                           are based upon, if any
     * @param perspective        perspective applied to these clusters
     */
    public synchronized void storeClusters(List<Clusters> clusters,
                                           String navigationKey,
                                           String topicNavigationKey, int perspective) {

        // For navigationKey "home", topic null and perspective 2, the key is "home__2".
        String key = getKey(navigationKey, topicNavigationKey, perspective);
        Log.i(TAG, "Adding " + clusters.size() + " to " + key);

        // The existing list object is reused, so a list returned earlier by getClusters sees the
        // new contents.
        List<Clusters> cacheClusters = clustersData.get(key);
        if (cacheClusters != null) {
            // Copy first: if the caller passes the cached list itself, clearing it would also
            // empty the source and store nothing.
            clusters = new ArrayList<>(clusters);
            cacheClusters.clear();
            cacheClusters.addAll(clusters);
        } else {
            // A fresh list keeps later changes to the caller's list out of the cache.
            cacheClusters = new ArrayList<>();
            cacheClusters.addAll(clusters);
            clustersData.put(key, cacheClusters);
        }
    }

    /**
     * Key to be used to store and fetch clusters information from main hashmap in this class
     *
     * @param navigationKey      what sort of clusters these are
     * @param topicNavigationKey if these clusters are from a topic based feed this would be the key
     *                           representing this topic
     */
    private String getKey(String navigationKey, String topicNavigationKey, int perspective) {
        // Null and empty topics produce the same key; navigationKey must be non-null or concat
        // throws.
        if (TextUtils.isEmpty(topicNavigationKey)) {
            topicNavigationKey = "";
        }
        return navigationKey
                .concat("_")
                .concat(topicNavigationKey)
                .concat("_")
                .concat(String.valueOf(perspective));
    }

    /**
     * Fetch clusters stored under the key built by {@link #getKey(String, String, int)}
     *
     * @param navigationKey      where those clusters come from
     * @param topicNavigationKey if they are from topic feed, what the topic of this stories?
     * @param perspective        perspective applied
     * @return the stored clusters, or an empty list if none are stored
     */
    public synchronized List<Clusters> getClusters(String navigationKey,
                                                   String topicNavigationKey,
                                                   int perspective) {

        String key = getKey(navigationKey, topicNavigationKey, perspective);

        // This is the live stored list, not a copy; the empty fallback is immutable and rejects
        // additions.
        List<Clusters> clusters = clustersData.get(key);
        if (clusters != null) {
            return clusters;
        } else {
            return emptyList;
        }
    }

    public synchronized void clearClusters() {
        if (clustersData != null) {
            clustersData.clear();
        }
    }


    /**
     * Store soapbox view model by mailbox and item id for later access.
     */
    public synchronized void storeSoapboxViewModel(SoapboxViewModel soapboxViewModel) {
        // Null models are ignored.
        if (soapboxViewModel == null) {
            return;
        }

        // A null mailbox is filed under "", so lookups for it must pass "".
        String mailBox = soapboxViewModel.entry.mailbox != null ? soapboxViewModel.entry.mailbox : "";

        int type = soapboxViewModel.entry.getType();

        // Entries of any type other than these four are not stored.
        if (type == SoapboxEntry.TYPE_POLL) {
            LongSparseArray<SoapboxViewModel<SoapboxPoll>> soapboxViewModels
                    = soapboxPollViewModels.get(mailBox);

            if (soapboxViewModels == null) {
                soapboxViewModels = new LongSparseArray<>();
                soapboxPollViewModels.put(mailBox, soapboxViewModels);
            }

            // put replaces any model already stored under the same item id in this mailbox.
            soapboxViewModels.put(soapboxViewModel.getItemId(), soapboxViewModel);

        } else if (type == SoapboxEntry.TYPE_POST) {


            LongSparseArray<SoapboxViewModel<SoapboxPost>> soapboxViewModels
                    = soapboxPostViewModels.get(mailBox);

            if (soapboxViewModels == null) {
                soapboxViewModels = new LongSparseArray<>();
                soapboxPostViewModels.put(mailBox, soapboxViewModels);
            }

            soapboxViewModels.put(soapboxViewModel.getItemId(), soapboxViewModel);

        } else if (type == SoapboxEntry.TYPE_QUESTION) {

            LongSparseArray<QuestionViewModel> soapboxViewModels
                    = soapboxQuestionViewModels.get(mailBox);

            if (soapboxViewModels == null) {
                soapboxViewModels = new LongSparseArray<>();
                soapboxQuestionViewModels.put(mailBox, soapboxViewModels);
            }
            // Question entries must be QuestionViewModel instances, otherwise this cast throws
            // ClassCastException.
            soapboxViewModels.put(soapboxViewModel.getItemId(), (QuestionViewModel) soapboxViewModel);
        } else if (type == SoapboxEntry.TYPE_ANSWER) {

            LongSparseArray<SoapboxViewModel<SoapboxAnswer>> soapboxViewModels
                    = soapboxAnswersModels.get(mailBox);

            if (soapboxViewModels == null) {
                soapboxViewModels = new LongSparseArray<>();
                soapboxAnswersModels.put(mailBox, soapboxViewModels);
            }

            soapboxViewModels.put(soapboxViewModel.getItemId(), soapboxViewModel);

        }

    }


    /**
     * To get ids of all items from passed cluster. It also checks the map of cluster item ids
     * and, if ids exist for that cluster, combines both lists together.
     *
     * @param cluster from which item ids are required.
     * @return list which contains all item ids.
     */
    public synchronized List<Long> getAllItemIds(Clusters cluster) {
        // A cluster id of 0 is treated as no cluster.
        if (cluster == null || cluster.clusterID == 0) {
            LogUtils.LOGW(TAG, "Can't get list of item ids");
            return Collections.emptyList();
        }

        // Ids generated from the cluster's own content.
        List<Long> itemIdsList = CommonUtilities.generateItemsIds(cluster);

        HashSet<Long> ids = itemsIdsMap.get(cluster.clusterID);

        // Merging goes through the stored set, so generated ids are added to it permanently,
        // duplicates collapse and the result follows set order, not generation order. Without
        // stored ids the generated list is returned in its own order.
        if (ids != null && ids.size() > 0) {
            ids.addAll(itemIdsList);
            itemIdsList = new ArrayList<>(ids);
        }

        return itemIdsList;
    }

    /**
     * To add id of new item to the map of cluster with its item ids.
     *
     * @param itemId    id of item to be added.
     * @param clusterId id of cluster which contain the item.
     */
    public synchronized void addItemId(long clusterId, long itemId) {
        // The set is created on a cluster's first id; adding an id already present has no effect.
        HashSet<Long> ids = itemsIdsMap.get(clusterId);
        if (ids == null) {
            ids = new HashSet<>();
            ids.add(itemId);
            itemsIdsMap.put(clusterId, ids);
        } else {
            ids.add(itemId);
        }
    }

    public synchronized GetNotificationDataTask.NotificationsResponse getNotificationData() {
        return notificationData;
    }

    public synchronized void storeNotificationData(GetNotificationDataTask.NotificationsResponse notificationData) {
        this.notificationData = notificationData;
    }


    /**
     * To store data in cache. Each view model is also stored individually by its type.
     *
     * @param mailBox     mailbox the entries belong to
     * @param soapboxData list of entries to store in memory
     */
    public synchronized void storeSoapboxEntries(String mailBox, List<SoapboxViewModel> soapboxData) {
        // A null list leaves the cached feed untouched, while an empty list replaces it and
        // restarts its expiry.
        if (soapboxData == null) {
            return;
        }

        // Each model is indexed by type and item id before the feed list is stored.
        for (SoapboxViewModel soapboxViewModel : soapboxData) {
            storeSoapboxViewModel(soapboxViewModel);
        }

        // Here the mailbox is used as given, so a null mailbox is a separate key from "".
        CachedDataWrapper<List<SoapboxViewModel>> cacheWrapper = soapboxFeedEntries.get(mailBox);

        if (cacheWrapper != null) {
            // setData restarts the expiry policy, so each store extends the feed's lifetime.
            cacheWrapper.setData(new ArrayList<>(soapboxData));
        } else {
            // A copy is stored so later changes to the caller's list don't alter the cache.
            List<SoapboxViewModel> soapboxViewModels = new ArrayList<>();
            soapboxViewModels.addAll(soapboxData);
            soapboxFeedEntries.put(mailBox, new CachedDataWrapper<>(soapboxViewModels));
        }
    }

    /**
     * To fetch feed entries from cache for a mailbox; expired entries are removed
     *
     * @param mailBox mailbox which data to be fetched
     * @return cachedWrapper that has a CachePolicy, or null if missing or expired
     */
    public synchronized CachedDataWrapper<List<SoapboxViewModel>> getSoapboxFeedEntries(String mailBox) {
        // Reading an expired feed removes it, so later calls also return null until entries are
        // stored again.
        CachedDataWrapper<List<SoapboxViewModel>> wrapper
                = soapboxFeedEntries.get(mailBox);

        if (wrapper != null) {
            if (!wrapper.isExpired()) {
                return wrapper;
            } else {
                soapboxFeedEntries.remove(mailBox);
            }
        }
        return null;
    }


    /**
     * Returns null for an unknown type, an unknown mailbox or an item id not stored.
     */
    public SoapboxViewModel getSoapboxViewModel(
            int entryType, String mailBox, long itemId) {

        SoapboxViewModel soapboxViewModel = null;

        if (entryType == SoapboxEntry.TYPE_POLL) {


            LongSparseArray<SoapboxViewModel<SoapboxPoll>> soapboxViewModels
                    = soapboxPollViewModels.get(mailBox);

            if (soapboxViewModels == null) {
                return soapboxViewModel;
            } else {
                return soapboxViewModels.get(itemId);
            }

        } else if (entryType == SoapboxEntry.TYPE_POST) {
            LongSparseArray<SoapboxViewModel<SoapboxPost>> soapboxViewModels
                    = soapboxPostViewModels.get(mailBox);

            if (soapboxViewModels == null) {
                return soapboxViewModel;
            } else {
                return soapboxViewModels.get(itemId);
            }

        } else if (entryType == SoapboxEntry.TYPE_QUESTION) {

            LongSparseArray<QuestionViewModel> soapboxViewModels
                    = soapboxQuestionViewModels.get(mailBox);

            if (soapboxViewModels == null) {
                return soapboxViewModel;
            } else {
                return soapboxViewModels.get(itemId);
            }


        } else if (entryType == SoapboxEntry.TYPE_ANSWER) {

            LongSparseArray<SoapboxViewModel<SoapboxAnswer>> soapboxViewModels
                    = soapboxAnswersModels.get(mailBox);

            if (soapboxViewModels == null) {
                return soapboxViewModel;
            } else {
                return soapboxViewModels.get(itemId);
            }
        }

        return soapboxViewModel;
    }

    /**
     * notificationData is left as it is.
     */
    public void clear() {
        soapboxAnswersModels.clear();
        soapboxPostViewModels.clear();
        soapboxPollViewModels.clear();
        soapboxQuestionViewModels.clear();
        soapboxFeedEntries.clear();

        clustersData.clear();

        itemsIdsMap.clear();
    }

}
