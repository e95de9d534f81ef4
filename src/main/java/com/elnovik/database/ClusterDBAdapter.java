/*
 * Wraps the ORMLite DAOs from OrmDatabaseHelper for cluster rows and for the related-item and
 * image rows stored under them. A shared instance from getInstance keeps the application context,
 * which it uses to reach the topic, related-item and item-metadata adapters. storeClusters upserts
 * a batch of clusters by clusterID and then their related items by itemID. Only after that does it
 * add image rows, and only for related items that were newly created. Reads match on the selected
 * topic and, unless told otherwise, drop clusters filed under blocked topics. Each method catches
 * its errors, so callers get null, an empty result or no change instead of an exception.
 */
package com.elnovik.database;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.model.Clusters;
import com.elnovik.model.Images;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.LogUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

public class ClusterDBAdapter {

    /**
     * Static and shared across instances; the constructor sets it.
     */
    private static OrmDatabaseHelper helper;
    private static ClusterDBAdapter instance;
    /**
     * Application context used to reach the other adapters; only the call to getInstance that
     * creates the instance sets it.
     */
    private static Context context;

    /**
     * Creates the instance lazily from the application context, so the context passed in by the
     * caller is not itself stored.
     */
    public static ClusterDBAdapter getInstance(Context mContext) {
        if (instance == null) {
            context = mContext.getApplicationContext();
            instance = new ClusterDBAdapter(mContext.getApplicationContext());
        }
        return instance;
    }

    public ClusterDBAdapter(Context mContext) {
        helper = new OrmDatabaseHelper(mContext);

    }

    //Call this method to get the database access
    private OrmDatabaseHelper getHelper() {
        return helper;
    }

    public void addCluster(Clusters mClusters) {
        try {
            getHelper().getClustersDao().create(mClusters);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes every column of an already stored cluster, matched by its row id; the log line runs
     * only if the update did not throw.
     */
    public void updateCluster(Clusters mClusters) {
        try {
            getHelper().getClustersDao().update(mClusters);
            LogUtils.LOGI("DB total items", mClusters.getId() + "has updated");
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Marks as read every row whose clusterID equals the given id, as one prepared update
     * statement, without loading any rows.
     */
    public void updateCluster(long id) {
        try {
            UpdateBuilder<Clusters, Integer> updateBuilder = getHelper().getClustersDao().updateBuilder();
            updateBuilder.updateColumnValue("isClusterRead", true);
            updateBuilder.where().eq("clusterID", id);
            getHelper().getClustersDao().update(updateBuilder.prepare());
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public void deleteCluster(Clusters mClusters) {
        try {
            getHelper().getClustersDao().delete(mClusters);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Deletes the rows that have both the given selected topic name and a clusterID equal to
     * timeStamp.
     */
    public void deleteClustersByTopic(long timeStamp, String selectedTopicName, int customTopicId) {
        try {
            // The topic name is bound through a SelectArg, so it is passed as a statement argument
            // instead of being written into the SQL. Its value only has to be set before the
            // delete runs.
            SelectArg selectedTopicArg = new SelectArg();
            DeleteBuilder<Clusters, Integer> deleteBuilder = getHelper().getClustersDao().deleteBuilder();
            deleteBuilder.where().eq("selectedTopicName", selectedTopicArg).and().eq("clusterID", timeStamp);
            selectedTopicArg.setValue(selectedTopicName);
            getHelper().getClustersDao().delete(deleteBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }


    }

    /**
     * Reloads the fields of the passed object from its stored row, matched by row id.
     */
    public void refreshCluster(Clusters mClusters) {
        try {
            getHelper().getClustersDao().refresh(mClusters);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up by the generated row id, not by clusterID; returns null if no row matches or the
     * query fails.
     */
    public Clusters getClustersWithId(int id) {
        Clusters mClusters = null;
        try {
            mClusters = getHelper().getClustersDao().queryForId(id);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return mClusters;
    }

    /**
     * With mFilter true, only the selected topic is matched. With false, the SQL excludes clusters
     * whose topicName is blocked, and clusters filed under a blocked topic are then removed in
     * memory. Example: with blocked names [a], a cluster whose topicName is b but which is filed
     * under a passes the query and is then dropped by removeBlockedClusters. Returns null if the
     * query throws.
     */
    public List<Clusters> getAllClustersByTopic(String selectedTopicName, boolean mFilter) {
        List<Clusters> mClustersList = null;
        List<String> blockedTopicNames = null;
        Dao<Clusters, Integer> clustersDao = getHelper().getClustersDao();
        QueryBuilder<Clusters, Integer> queryBuilder = clustersDao.queryBuilder();
        List<SelectArg> blockedTopicArgs = new ArrayList<>();
        SelectArg selectedTopic = new SelectArg();
        selectedTopic.setValue(selectedTopicName);
        Where<Clusters, Integer> where = queryBuilder.where();
        try {
            if (mFilter) {
                where.eq("selectedTopicName", selectedTopic);
            } else {
                blockedTopicNames = TopicDBAdapter.getInstance(context).getBlockedTopicName();
                for (String blockedTopicName : blockedTopicNames) {
                    // Each blocked name gets its own SelectArg, so notIn binds them all as
                    // statement arguments.
                    blockedTopicArgs.add(new SelectArg(blockedTopicName));
                }
                where.eq("selectedTopicName", selectedTopic).and().notIn("topicName", blockedTopicArgs);
            }
            mClustersList = clustersDao.query(queryBuilder.prepare());
            // On the mFilter path blockedTopicNames is still null, which makes
            // removeBlockedClusters return the list unchanged.
            mClustersList = removeBlockedClusters(mClustersList, blockedTopicNames);

        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return mClustersList;
    }

    /**
     * Returns every cluster whose clusterID is in the list; the result stays an empty list if the
     * query fails.
     */
    public List<Clusters> getClustersByIds(List<Long> strClusterIds) {
        List<Clusters> mClustersList = new ArrayList<>();
        Where<Clusters, Integer> where =
                getHelper().getClustersDao().queryBuilder().where();
        try {
            where.in("clusterID", strClusterIds);
            mClustersList = where.query();
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return mClustersList;
    }

    /**
     * Removes, in place, each cluster that isClusterBlocked reports, and returns the same list
     * object. A null or empty list, or no blocked names, returns the input untouched.
     */
    private static List<Clusters> removeBlockedClusters(List<Clusters> clusters, List<String> blockedTopicNames) {
        if (clusters == null || clusters.isEmpty() || blockedTopicNames == null || blockedTopicNames.isEmpty()) {
            return clusters;
        }

        // A HashSet gives constant-time lookups for each filed-under entry checked below.
        Set<String> blockedTopicsSet = new HashSet<>(blockedTopicNames);

        // Removing through the iterator lets elements be dropped while walking the list without a
        // ConcurrentModificationException.
        ListIterator<Clusters> iterator = clusters.listIterator();
        while (iterator.hasNext()) {
            if (isClusterBlocked(iterator.next(), blockedTopicsSet)) {
                iterator.remove();
            }
        }

        return clusters;
    }

    /**
     * A cluster counts as blocked when the value of get_1() on any of its filed-under entries is
     * in the set. A cluster with no filed-under entries, or an empty set, is never blocked.
     */
    public static boolean isClusterBlocked(Clusters cluster, Set<String> blockedTopicsSet) {
        // If blocked topics set is null or empty, block nothing
        if (blockedTopicsSet == null || blockedTopicsSet.isEmpty()) {
            return false;
        }

        List<Clusters.FileUnder> filedUnderList = cluster.getFiledUnder();
        if (filedUnderList == null || filedUnderList.isEmpty()) {
            return false;
        }

        for (Clusters.FileUnder filedUnder : filedUnderList) {
            if (blockedTopicsSet.contains(filedUnder.get_1())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Queries clusters by clusterID and keeps only the first row returned for each clusterID.
     * Example: rows with clusterIDs 5, 7, 5 come back as 5, 7.
     */
    public List<Clusters> getClustersByIdsWithBlockedTopics(List<String> strClusterId) {
        List<Clusters> mClustersList = new ArrayList<>();
        Dao<Clusters, Integer> clustersDao = getHelper().getClustersDao();
        QueryBuilder<Clusters, Integer> queryBuilder = clustersDao.queryBuilder();
        Where<Clusters, Integer> where = queryBuilder.where();
        try {
            where.in("clusterID", strClusterId);
            mClustersList = clustersDao
                    .query(queryBuilder.prepare());
            if (mClustersList.size() > 0) {
                Set<Long> set = new TreeSet<>();
                ListIterator<Clusters> litr = mClustersList.listIterator();
                while (litr.hasNext()) {
                    // TreeSet.add returns false for a clusterID already seen, so each later
                    // duplicate is removed through the iterator.
                    if (!set.add(litr.next().clusterID))
                        litr.remove();
                }
            }
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return mClustersList;
    }

    /**
     * Counts the topic's rows instead of loading them; a failed count leaves 0, so the answer is
     * false.
     */
    public boolean isClustersAvailable(String selectedTopic) {
        long count = 0;
        try {
            Dao<Clusters, Integer> clustersDao = getHelper().getClustersDao();
            QueryBuilder<Clusters, Integer> queryBuilder = clustersDao.queryBuilder();
            queryBuilder.where().eq("selectedTopicName", selectedTopic);
            queryBuilder.setCountOf(true);
            count = clustersDao.countOf(queryBuilder.prepare());
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return count > 0;
    }

    /**
     * Upserts clusters and their related items in one batch. A second batch then creates image
     * rows only for related items that were newly created, so updated items get no new images.
     * Existing rows are found through clusterID-to-row-id and itemID-to-row-id maps, which are
     * read before either batch.
     */
    public void storeClusters(List<Clusters> clusters, String selectedTopicName) {
        LogUtils.LOGI("TASK", " DB STORE");
        {

            List<RelatedItems> allRelatedItems = new ArrayList<>();
            // When a clusterID is found here, its row id is copied onto the object, so update
            // targets that row instead of inserting a duplicate.
            final Map<Long, Integer> existingClusters = getExistingIds();
            final Map<Long, Integer> existingRelatedItems = RelatedItemDBAdapter.getInstance(context).getExistingIds();

            try {
                // Fetch the map of read item IDs and their source read statuses once
                final HashMap<Long, boolean[]> readItem = ItemMetaDataDbAdapter.getInstance(ElnoVikApplication.getinstance().getActivityContext()).getReadItemMap();

                LogUtils.LOGI("TASK", " COUNT " + getHelper().getClustersDao().countOf());

                // First, store all clusters and their related items
                getHelper().getClustersDao().callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for (Clusters cluster : clusters) {
                            if (existingClusters.containsKey(cluster.getClusterID())) {
                                cluster.setId(existingClusters.get(cluster.getClusterID()));
                                getHelper().getClustersDao().update(cluster);
                            } else {
                                getHelper().getClustersDao().create(cluster);
                            }

                            // The cluster is created or updated first because each related item is
                            // linked to it by setClusters and saved with that reference.
                            for (RelatedItems relatedItem : cluster.getRelatedItems()) {
                                relatedItem.setClusters(cluster);

                                // Determine and set the source read status
                                if (readItem.containsKey(relatedItem.getItemID())) {
                                    // Only the first element of the stored status array is used as
                                    // the source read flag.
                                    boolean[] status = readItem.get(relatedItem.getItemID());
                                    relatedItem.setSourceRead(status[0]);
                                } else {
                                    relatedItem.setSourceRead(false);
                                }

                                if (existingRelatedItems.containsKey(relatedItem.getItemID())) {
                                    relatedItem.setId(existingRelatedItems.get(relatedItem.getItemID()));
                                    getHelper().getRelatedItemsDao().update(relatedItem);
                                } else {
                                    getHelper().getRelatedItemsDao().create(relatedItem);
                                    // Only newly created items are collected, which limits the
                                    // image batch below to them.
                                    allRelatedItems.add(relatedItem);
                                }
                            }
                        }
                        return null;
                    }
                });
                // Runs as a second batch, so every collected related item already has its
                // generated id before an image refers to it.
                getHelper().getClustersDao().callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        // After all clusters are stored, add the images of the newly created related items
                        for (RelatedItems relatedItem : allRelatedItems) {
                            List<String> moreImageNames = relatedItem.getMoreImageNames();
                            // An item with no extra image names adds no image rows.
                            if (moreImageNames != null) {
                                for (String imageUrl : moreImageNames) {
                                    Images image = new Images();
                                    image.setImage(imageUrl);
                                    image.setRelatedItem(relatedItem);
                                    getHelper().getImagesDao().create(image);
                                }
                            }
                        }
                        return null;
                    }
                });


            } catch (Exception e) {
                // Handle and log the exception
                e.printStackTrace();
            }

        }
    }

    /**
     * Delegates directly to storeClusters with the same arguments.
     */
    public void refreshClusters(List<Clusters> clusters, String selectedTopicName) {
        storeClusters(clusters, selectedTopicName);
    }

    /**
     * Prunes stored data but keeps read-later and read content. The keep lists are built before
     * any delete runs, because readClusterList is read from the same clusters table the first
     * delete prunes. It deletes clusters not flagged isReadLater, then related items outside the
     * read clusters and the read-later item IDs, then images not tied to bookmarked or read-later
     * items. The counts and the elapsed milliseconds are logged.
     */
    public void clearDatabase() {
        long start_time = System.currentTimeMillis();
        List<RelatedItems> readLaterItems = ItemMetaDataDbAdapter.getInstance(context).getAllReadLaterItems();


        List<RelatedItems> bookMarkedItems = new ArrayList<>();
        List<Object> readLaterItemIds = new ArrayList<>();
        for (RelatedItems relatedItem : readLaterItems) {
            readLaterItemIds.add(relatedItem.getItemID());
            if (relatedItem.clusters != null) {
                // Every sibling item in a read-later item's cluster is added, so their images are
                // kept too.
                List<RelatedItems> mRelatedItems = relatedItem.clusters.getRelatedItems();
                if (mRelatedItems != null) {
                    bookMarkedItems.addAll(mRelatedItems);
                }
            }
        }

        List<Long> allReadClusterIds = ItemMetaDataDbAdapter.getInstance(context).getAllReadClustersIds();
        List<Clusters> readClusterList = getClustersByIds(allReadClusterIds);
        try {

            DeleteBuilder<Clusters, Integer> clustersDeleteBuilder = getHelper().getClustersDao().deleteBuilder();
            clustersDeleteBuilder.where().eq("isReadLater", false);
            // The returned number of deleted rows is used only for logging.
            int deletedCount = getHelper().getClustersDao().delete(clustersDeleteBuilder.prepare());
            LogUtils.LOGI("TASK DB", "Total clusters deleted " + deletedCount);
            long remainingCount = getHelper().getClustersDao().countOf();
            LogUtils.LOGI("TASK DB", "Total clusters left " + remainingCount);

            DeleteBuilder<RelatedItems, Integer> itemsDeleteBuilder = getHelper().getRelatedItemsDao().deleteBuilder();
            itemsDeleteBuilder.where().notIn("clusters_id", readClusterList).and().notIn("itemID", readLaterItemIds);
            deletedCount = getHelper().getRelatedItemsDao().delete(itemsDeleteBuilder.prepare());
            LogUtils.LOGI("TASK DB", "Total items deleted " + deletedCount);
            remainingCount = getHelper().getRelatedItemsDao().countOf();
            LogUtils.LOGI("TASK DB", "Total items left " + remainingCount);


            DeleteBuilder<Images, Integer> imagesDeleteBuilder = getHelper().getImagesDao().deleteBuilder();
            imagesDeleteBuilder.where().notIn("relatedItems_id", bookMarkedItems).and().notIn("relatedItems_id", readLaterItems);
            deletedCount = getHelper().getImagesDao().delete(imagesDeleteBuilder.prepare());
            LogUtils.LOGI("TASK DB", "Total images deleted " + deletedCount);
            remainingCount = getHelper().getImagesDao().countOf();
            LogUtils.LOGI("TASK DB", "Total images left " + remainingCount);

        } catch (SQLException e) {
            e.printStackTrace();
        }
        LogUtils.LOGI("TASK DB", "Total delete time " + (System.currentTimeMillis() - start_time));
    }

    /**
     * Delegates to RelatedItemDBAdapter, which stores the items against the given cluster.
     */
    public void updateRelatedItems(List<RelatedItems> relatedItem, Clusters mCluster) {
        RelatedItemDBAdapter.getInstance(context).storeRelatedItems(relatedItem, mCluster);
    }

    /**
     * Builds a clusterID-to-row-id map from a query that selects only those two columns. If two
     * rows share a clusterID, the later one wins; a failed query gives an empty map.
     */
    public Map<Long, Integer> getExistingIds() {
        Dao<Clusters, Integer> clustersDao = getHelper().getClustersDao();
        List<Clusters> clustersList = new ArrayList<>();

        try {
            clustersList = clustersDao.queryBuilder()
                    .selectColumns("clusterID", "id").query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        Map<Long, Integer> idMap = new HashMap<>();
        for (Clusters cluster : clustersList) {
            idMap.put(cluster.getClusterID(), cluster.getId());
        }
        return idMap;
    }
}
