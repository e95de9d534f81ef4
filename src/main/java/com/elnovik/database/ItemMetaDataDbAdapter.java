/*
 * Stores and queries per-item flags (read, read-later, active tag and locale) in a single ORMLite
 * table, through one application-wide instance that wraps a shared database helper. Writes go
 * through the DAO, and two in-memory maps mirror the read and read-later flags by cluster id and
 * by item id, so callers can check them without a query. The maps are built lazily from every row
 * by generateMap and then patched by addReadItem, while the other writers leave them as they are.
 * Most lookups are limited to the current locale, but the cluster queries, the voted-tag queries
 * and the bulk updates span every locale.
 */
package com.elnovik.database;

import android.content.Context;
import android.text.TextUtils;

import androidx.collection.LongSparseArray;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Tag;
import com.elnovik.utilities.LogUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ItemMetaDataDbAdapter {
    /**
     * Created on the first getInstance call and reused after that, so every caller shares the same
     * caches.
     */
    private static ItemMetaDataDbAdapter instance;
    /**
     * Static, so each time the constructor runs it replaces the helper that all the methods use.
     */
    private static OrmDatabaseHelper helper;
    /**
     * Holds the application context rather than the caller's, so the related-item adapter can be
     * reached without keeping an activity alive.
     */
    private static Context context;
    /**
     * Maps cluster id to {isRead, isReadLater}. It stays null until generateMap runs, so read it
     * through getReadClusterMap.
     */
    private HashMap<Long, boolean[]> readClusterMap;
    /**
     * Maps item id to {isRead, isReadLater}, with the same lazy rules as the cluster map.
     */
    private HashMap<Long, boolean[]> readItemsMap;
    /**
     * Rebuilt from scratch on every getVotedTags call. It is not a cache that persists between
     * calls.
     */
    private LongSparseArray<String> votedTags;

    /**
     * Constructor
     * @param ctx      The Context within which to work, used to create the DB
     */
    public ItemMetaDataDbAdapter(Context ctx) {
        helper = new OrmDatabaseHelper(ctx);
    }

    /**
     * Singleton instance of ItemMetaDataDbAdapter
     *
     * @param ctx context
     *
     * @return instance
     */
    public static ItemMetaDataDbAdapter getInstance(Context ctx) {
        // The first caller's context is used only to obtain the application context. Later calls
        // ignore their argument.
        if (instance == null) {
            context = ctx.getApplicationContext();
            instance = new ItemMetaDataDbAdapter(ctx.getApplicationContext());
        }
        return instance;
    }

    private OrmDatabaseHelper getHelper() {
        return helper;
    }

    /**
     * Add items to Item meta data table
     *
     * @param itemMetadata - items to adds
     * */
    public void addReadItem(ItemMetadata itemMetadata, boolean isFromReadLater) {
        try {
            // Finds an existing row by the combination of cluster id, item id and current locale,
            // so the same item under another locale gets its own row.
            List<ItemMetadata> readItemList = getReadItemByClusterAndItemId(itemMetadata.getClusterID(), itemMetadata.getItemId());
            if (readItemList != null && !readItemList.isEmpty()) {
                // An existing row gets only one flag overwritten. For example, a read-later toggle
                // keeps the row's stored isRead even when the passed object says otherwise.
                if (isFromReadLater) {
                    readItemList.get(0).setReadLater(itemMetadata.isReadLater());
                } else {
                    readItemList.get(0).setRead(itemMetadata.isRead());
                }
                updateMetadata(readItemList.get(0));
            } else {
                // With no matching row, the passed object is stored whole, including whatever
                // locale it carries.
                getHelper().getItemMetadataDao().create(itemMetadata);
            }
        } catch (SQLException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        // If either map is missing, both are rebuilt from the table, and the table already
        // contains the write above.
        if (readItemsMap == null || readClusterMap == null) {
            generateMap();
        }
        // Cluster id 0 is kept out of the cluster map here. generateMap does not skip it.
        if (itemMetadata.getClusterID() != 0) {
            // The map takes the flags from the passed object, not from the merged row, so for an
            // update it can differ from the stored row in the flag that was not written.
            readClusterMap.put(itemMetadata.getClusterID(), new boolean[] { itemMetadata.isRead(), itemMetadata.isReadLater() });
        }
        readItemsMap.put(itemMetadata.getItemId(), new boolean[] { itemMetadata.isRead(), itemMetadata.isReadLater() });
    }

    /**
     * Sets or clears (when tag is null) the active tag of the item's row under the current locale.
     * It creates a row holding only itemId, activeTag and locale when none exists. The read caches
     * are not touched.
     */
    public void setTag(Tag tag, long itemId) {
        try {
            List<ItemMetadata> readItemList = getReadItemByItemId(itemId);
            LogUtils.LOGI("TagsManager", "Setting - " + tag + " for itemId = " + itemId);
            if (readItemList != null && !readItemList.isEmpty()) {
                ItemMetadata item = readItemList.get(0);
                item.setActiveTag(tag != null ? tag.getName() : null);
                updateMetadata(item);
            } else {
                ItemMetadata item = new ItemMetadata();
                item.itemId = itemId;
                item.activeTag = tag != null ? tag.getName() : null;
                item.locale = getCurrentLocale();
                getHelper().getItemMetadataDao().create(item);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns List of read items
     *
     * @param itemId - id for which items to be fetched
     *
     * @return List of all read item with items id in params
     *
     * */
    private List<ItemMetadata> getReadItemByItemId(long itemId) {
        // Stays null when the query fails, so callers check for null as well as for an empty list.
        List<ItemMetadata> readNewsList = null;
        try {
            Dao<ItemMetadata, Integer> itemMetaDataDao = getHelper().getItemMetadataDao();
            QueryBuilder<ItemMetadata, Integer> queryBuilder = itemMetaDataDao.queryBuilder();
            Where<ItemMetadata, Integer> where = queryBuilder.where();
            where.eq("itemId", itemId);
            where.and().eq("locale",getCurrentLocale());
            PreparedQuery<ItemMetadata> preparedQuery = queryBuilder.prepare();
            readNewsList = itemMetaDataDao.query(preparedQuery);

        } catch (SQLException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return readNewsList;
    }

    /**
     * Update item in db
     *
     * @param itemId - for which items to be updated
     *
     * */
    private void updateReadLaterWithClusterId(long itemId, boolean isReadLater) {
        // Sets isReadLater on every row whose clusterID equals the argument, across all locales,
        // in a single UPDATE without loading the rows.
        UpdateBuilder<ItemMetadata, Integer> updateBuilder = getHelper().getItemMetadataDao().updateBuilder();
        Where<ItemMetadata, Integer> where = updateBuilder.where();
        try {
            where.eq("clusterID", itemId);
            updateBuilder.updateColumnValue("isReadLater", isReadLater);
            getHelper().getItemMetadataDao().update(updateBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Update item in db
     *
     * @param itemMetadata - for which items to be updated
     *
     * */
    public void updateMetadata(ItemMetadata itemMetadata) {
        try {
            // Updates by the entity's id, so the object must have come from the table, for example
            // from one of the queries here.
            getHelper().getItemMetadataDao().update(itemMetadata);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Returns List of read items
     *
     * @param clusterId - id for which items to be fetched
     * @param itemId - id for which items to be fetched
     *
     * @return List of all read item with cluster id in params
     *
     * */
    public List<ItemMetadata> getReadItemByClusterAndItemId(long clusterId, long itemId) {
        List<ItemMetadata> readNewsList = null;
        try {
            Dao<ItemMetadata, Integer> itemMetaDataDao = getHelper().getItemMetadataDao();
            QueryBuilder<ItemMetadata, Integer> queryBuilder = itemMetaDataDao.queryBuilder();
            Where<ItemMetadata, Integer> where = queryBuilder.where();
            where.eq("clusterID", clusterId);
            where.and().eq("itemId", itemId);
            where.and().eq("locale", getCurrentLocale());
            PreparedQuery<ItemMetadata> preparedQuery = queryBuilder.prepare();
            readNewsList = itemMetaDataDao.query(preparedQuery);

        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return readNewsList;
    }

    /**
     * Returns List of read items
     *
     * @param clusterId - id for which items to be fetched
     *
     * @return List of all read item with cluster id in params
     *
     * */
    public List<ItemMetadata> getReadItemByCluster(long clusterId) {
        // Unlike the other lookups, this one has no locale filter, so it returns the cluster's
        // rows for every locale.
        List<ItemMetadata> itemMetadataList = null;
        try {
            Dao<ItemMetadata, Integer> itemMetaDataDao = getHelper().getItemMetadataDao();
            QueryBuilder<ItemMetadata, Integer> queryBuilder = itemMetaDataDao.queryBuilder();
            Where<ItemMetadata, Integer> where = queryBuilder.where();
            where.eq("clusterID", clusterId);
            PreparedQuery<ItemMetadata> preparedQuery = queryBuilder.prepare();
            itemMetadataList = itemMetaDataDao.query(preparedQuery);

        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return itemMetadataList;
    }

    /**
     * Deletes passed item from Dao
     */
    public void deleteReadItem(ItemMetadata item) {
        try {
            getHelper().getItemMetadataDao().delete(item);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public void deleteReadItemByClusterId(long clusterId) {
        try {
            // Removes only the cluster's read-later rows. Rows marked read but not read-later
            // stay, and the in-memory maps are not updated.
            DeleteBuilder<ItemMetadata, Integer> db = getHelper().getItemMetadataDao().deleteBuilder();
            Where<ItemMetadata, Integer> where = db.where();
            where.eq("clusterID", clusterId);
            where.and().eq("isReadLater", true);
            getHelper().getItemMetadataDao().delete(db.prepare());
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Refreshes passed item from database
     */
    public void refreshReadItem(ItemMetadata mItemMetadata) {
        try {
            // Reloads the object's fields from its stored row, matched by id.
            getHelper().getItemMetadataDao().refresh(mItemMetadata);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns List of all read items
     *
     * @return List of all read items
     */
    public List<ItemMetadata> getAllReadNews() {
        List<ItemMetadata> readNewsList = null;
        try {
            // Returns every row in every locale. On failure it returns null, which generateMap
            // treats like an empty table.
            readNewsList = getHelper().getItemMetadataDao().queryForAll();
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return readNewsList;
    }

    /**
     * Generates the hashmaps of read news ids
     */
    public void generateMap() {
        // Both maps are replaced before the query runs, so a failed query leaves them empty rather
        // than null.
        readClusterMap = new HashMap<Long, boolean[]>();
        readItemsMap = new HashMap<Long, boolean[]>();
        List<ItemMetadata> readNewsList = getAllReadNews();
        if (readNewsList != null && !readNewsList.isEmpty()) {
            for (ItemMetadata item : readNewsList) {
                // Rows that share a cluster id, or an item id from another locale, overwrite each
                // other, and the last row returned wins.
                readClusterMap.put(item.getClusterID(), new boolean[] { item.isRead(), item.isReadLater() });
                readItemsMap.put(item.getItemId(), new boolean[] { item.isRead(), item.isReadLater() });
            }
        }
    }

    /**
     * Returns HashMap with ReadNews ids
     *
     * @return HashMap with ids
     */
    public HashMap<Long, boolean[]> getReadClusterMap() {
        // Building on first access means the first call here runs a full table query.
        if (readClusterMap == null) {
            generateMap();
        }
        return readClusterMap;
    }

    /**
     * Returns HashMap with ReadNews ids
     *
     * @return HashMap with ids
     */
    public HashMap<Long, boolean[]> getReadItemMap() {
        if (readItemsMap == null) {
            generateMap();
        }
        return readItemsMap;
    }

    /**
     * Returns List of read Later items for locale
     *
     * @return List of all readlater News
     */
    public List<RelatedItems> getReadLaterItems() {
        // Starts empty rather than null, so callers get an empty list both when nothing matches
        // and when the query fails.
        List<RelatedItems> readlaterNewsList = new ArrayList<>();

        Dao<ItemMetadata, Integer> itemMetaDataDao = getHelper().getItemMetadataDao();
        try {
            QueryBuilder<ItemMetadata, Integer> queryBuilder = getHelper().getItemMetadataDao().queryBuilder();
            // Only the itemId column is selected, so the other fields of the returned objects are
            // left unset and only itemId can be relied on.
            queryBuilder.selectColumns("itemId");
            Where<ItemMetadata, Integer> where = queryBuilder.where();
            where.eq("isReadLater", true);
            where.and().eq("locale", getCurrentLocale());
            PreparedQuery<ItemMetadata> preparedQuery = queryBuilder.prepare();
            List<ItemMetadata> readLaterNews = itemMetaDataDao.query(preparedQuery);
            for (ItemMetadata itemMetadata : readLaterNews) {
                // The long id is narrowed to int for the related-item lookup. Items the other
                // adapter cannot find are skipped rather than added as null.
                RelatedItems relatedItem = RelatedItemDBAdapter.getInstance(context).getRelatedItemsWithServerId((int) itemMetadata.itemId);
                if (relatedItem != null) {
                    readlaterNewsList.add(relatedItem);
                }
            }
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return readlaterNewsList;
    }

    /**
     * Returns List of read Later itemIds for locale
     *
     * @return List of all readlater News
     */
    public List<Long> getReadLaterItemsIds() {
        // Same query as getReadLaterItems, but it returns the raw ids without looking up the
        // related items.
        List<Long> readlaterItemsList = new ArrayList<>();

        Dao<ItemMetadata, Integer> itemMetaDataDao = getHelper().getItemMetadataDao();
        try {
            QueryBuilder<ItemMetadata, Integer> queryBuilder = getHelper().getItemMetadataDao().queryBuilder();
            queryBuilder.selectColumns("itemId");
            Where<ItemMetadata, Integer> where = queryBuilder.where();
            where.eq("isReadLater", true);
            where.and().eq("locale", getCurrentLocale());
            PreparedQuery<ItemMetadata> preparedQuery = queryBuilder.prepare();
            List<ItemMetadata> readLaterNews = itemMetaDataDao.query(preparedQuery);
            for (ItemMetadata itemMetadata : readLaterNews) {
                readlaterItemsList.add(itemMetadata.itemId);
            }
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return readlaterItemsList;
    }

    /**
     * Returns List of read Later clusterIds
     *
     * @return List of all readlater cluster ids
     */
    public List<Long> getAllReadClustersIds() {
        // Despite the name, only read-later rows are collected, across all locales. A cluster
        // appears once for each matching row, so duplicates are possible.
        List<Long> readlaterNewsList = new ArrayList<>();

        Dao<ItemMetadata, Integer> itemMetaDataDao = getHelper().getItemMetadataDao();
        try {
            QueryBuilder<ItemMetadata, Integer> queryBuilder = getHelper().getItemMetadataDao().queryBuilder();
            queryBuilder.selectColumns("clusterID");
            Where<ItemMetadata, Integer> where = queryBuilder.where();
            where.eq("isReadLater", true);
            PreparedQuery<ItemMetadata> preparedQuery = queryBuilder.prepare();
            List<ItemMetadata> readLaterNews = itemMetaDataDao.query(preparedQuery);
            for (ItemMetadata itemMetadata : readLaterNews) {
                readlaterNewsList.add(itemMetadata.getClusterID());
            }
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return readlaterNewsList;
    }

    private String getCurrentLocale() {
    	String lang = LocaleManager.getInstance().getCurrentLocale().getLang();
		// TextUtils.isEmpty also returns true for null, so a missing language becomes "". The
		// locale filters then match rows stored with an empty locale instead of failing.
		return TextUtils.isEmpty(lang) ? "" : lang;
	}

    /**
     * Save the default locale in records
     * */
    public void initReadNewsLocale(String defaultLocale) {
        try {
            // No where clause is given, so every row in the table gets this locale, whatever it
            // held before.
            UpdateBuilder<ItemMetadata,Integer> b = getHelper().getItemMetadataDao().updateBuilder();
            b.updateColumnValue("locale", defaultLocale);
            b.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns List of read Later items for all locales
     *
     * @return List of all readlater News
     */
    public List<RelatedItems> getAllReadLaterItems() {
        List<RelatedItems> readlaterNewsList = new ArrayList<>();

        Dao<ItemMetadata, Integer> itemMetaDataDao = getHelper().getItemMetadataDao();
        try {
            QueryBuilder<ItemMetadata, Integer> queryBuilder = getHelper().getItemMetadataDao().queryBuilder();
            queryBuilder.selectColumns("itemId");
            Where<ItemMetadata, Integer> where = queryBuilder.where();
            where.eq("isReadLater", true);
            PreparedQuery<ItemMetadata> preparedQuery = queryBuilder.prepare();
            List<ItemMetadata> readLaterNews = itemMetaDataDao.query(preparedQuery);
            for (ItemMetadata itemMetadata : readLaterNews) {
                RelatedItems relatedItem = RelatedItemDBAdapter.getInstance(context).getRelatedItemsWithServerId((int) itemMetadata.itemId);
                if (relatedItem != null) {
                    readlaterNewsList.add(relatedItem);
                }
            }
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return readlaterNewsList;
    }

    /**
     * Reads the active tags from every locale and keys them by item id. When one item has rows in
     * several locales, the last row returned wins.
     */
    public LongSparseArray<String> getVotedTags() {
        votedTags = new LongSparseArray<>();
        try {
            Dao<ItemMetadata, Integer> itemMetaDataDao = getHelper().getItemMetadataDao();
            QueryBuilder<ItemMetadata, Integer> queryBuilder = itemMetaDataDao.queryBuilder();
            Where<ItemMetadata, Integer> w = queryBuilder.where();
            // Rows without a tag are excluded, so the result holds only items that have one.
            w.isNotNull("activeTag");
            PreparedQuery<ItemMetadata> preparedQuery = queryBuilder.prepare();
            List<ItemMetadata> list = itemMetaDataDao.query(preparedQuery);
            for (ItemMetadata item : list) {
                votedTags.put(item.itemId, item.activeTag);
            }
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }

        return votedTags;
    }

    /**
     * Replaces all stored tags with the given list. It first nulls activeTag on every row in every
     * locale, then writes each tag under the current locale through setTag.
     */
    public void setVotedTags(List<Tag> voted) {
        try {
            UpdateBuilder<ItemMetadata, Integer> b = getHelper().getItemMetadataDao().updateBuilder();
            // The null is bound as a SelectArg so the UPDATE sets the column through a bound
            // parameter.
            SelectArg selectArg = new SelectArg();
            selectArg.setValue(null);
            b.updateColumnValue("activeTag", selectArg);
            b.update();
            // A null list leaves every tag cleared. If the clearing UPDATE throws, the loop is
            // skipped and no tags are written.
            if (voted != null) {
                for (Tag tag : voted) {
                    // Each tag is applied to the item id the tag itself carries, and setTag
                    // creates rows for items that have none.
                    setTag(tag, tag.getItemId());
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
