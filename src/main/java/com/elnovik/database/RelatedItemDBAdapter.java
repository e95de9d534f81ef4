/*
 * Stores and reads related items and their image rows through the RelatedItems and Images DAOs of
 * an OrmDatabaseHelper. Callers get one shared adapter from getInstance. storeRelatedItems ties
 * each item to its cluster, copies a read flag from the map returned by ItemMetaDataDbAdapter,
 * inserts the item, and then inserts one image row per image name. Lookup methods return null, an
 * empty collection or nothing on SQL errors, after reporting most errors to Crashlytics.
 */
package com.elnovik.database;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.model.Clusters;
import com.elnovik.model.Images;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.LogUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RelatedItemDBAdapter {

    /**
     * Set on the first getInstance call and returned by every later call.
     */
    private static RelatedItemDBAdapter instance;

    /**
     * Static but assigned in the constructor, so each construction replaces it with a new helper
     * and all instances then share the newest one.
     */
    private static OrmDatabaseHelper helper;
    /**
     * Stored only on the first getInstance call, as the application context.
     */
    private static Context context;

    public static RelatedItemDBAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new RelatedItemDBAdapter(context.getApplicationContext());
            RelatedItemDBAdapter.context = context.getApplicationContext();
        }
        return instance;
    }

    /**
     * Public, so code can build extra instances that bypass the singleton; each one opens a new
     * OrmDatabaseHelper on the same database file.
     */
    public RelatedItemDBAdapter(Context context) {
        helper = new OrmDatabaseHelper(context);
    }

    private OrmDatabaseHelper getHelper() {
        return helper;
    }

    /**
     * This function is used to add related-item to database.
     *
     * @param relatedItem - this is related-item to be inserted in database.
     */
    public void addRelatedItem(RelatedItems relatedItem) {
        try {
            // The DAO comes from the helper's cache, and a failed insert is reported and
            // swallowed, so callers cannot tell whether the row was written.
            getHelper().getRelatedItemsDao().create(relatedItem);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public void updateRelatedItem(RelatedItems relatedItems) {
        try {
            getHelper().getRelatedItemsDao().update(relatedItems);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Performs the same update by local id as updateRelatedItem.
     */
    public void updateWishItem(RelatedItems relatedItems) {
        try {
            getHelper().getRelatedItemsDao().update(relatedItems);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public void deleteRelatedItemWhere(List<Long> relatedItemsId) {
        try {
            Dao<RelatedItems, Integer> relatedItemsIntegerDao = getHelper().getRelatedItemsDao();
            DeleteBuilder<RelatedItems, Integer> deleteBuilder = relatedItemsIntegerDao.deleteBuilder();

            Where<RelatedItems, Integer> where = deleteBuilder.where();

            where.in("itemID", relatedItemsId);

            // The delete matches on itemID, the column used for ids from the server, not the local
            // primary key.
            PreparedDelete<RelatedItems> deleteOp = deleteBuilder.prepare();

            // The returned row count is only logged.
            int deleteCount = relatedItemsIntegerDao.delete(deleteOp);//returns number of rows deleted

            LogUtils.LOGI("Total items deleted", " " + deleteCount);

        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public RelatedItems getRelatedItemsWithId(int id) {
        RelatedItems relatedItem = null;
        try {
            // Looks up by the local primary key; returns null when no row matches or the query
            // fails.
            relatedItem = getHelper().getRelatedItemsDao().queryForId(id);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return relatedItem;
    }

    public RelatedItems getRelatedItemsWithServerId(int id) {
        Dao<RelatedItems, Integer> relatedItemsIntegerDao = getHelper().getRelatedItemsDao();
        List<RelatedItems> relatedItem = null;
        QueryBuilder<RelatedItems, Integer> queryBuilder = relatedItemsIntegerDao.queryBuilder();

        Where<RelatedItems, Integer> where = queryBuilder.where();
        try {
            where.eq("itemID", id);
            relatedItem = relatedItemsIntegerDao.query(queryBuilder.prepare());
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        // Matches itemID and returns the first matching row, or null when none match or the query
        // failed.
        return relatedItem != null && relatedItem.size() > 0 ? relatedItem.get(0) : null;
    }

    public List<RelatedItems> getVideosItems(String clusterId) {
        Dao<RelatedItems, Integer> relatedItemsIntegerDao = getHelper().getRelatedItemsDao();
        QueryBuilder<RelatedItems, Integer> queryBuilder = relatedItemsIntegerDao.queryBuilder();

        Where<RelatedItems, Integer> where = queryBuilder.where();
        List<RelatedItems> relatedItem = null;
        try {
            where.eq("clusters_id", clusterId);
            where.and();
            where.gt("durationSeconds", "0");
            // Keeps items of the given cluster whose durationSeconds is above 0; the method
            // returns null instead of a list if the query fails.
            relatedItem = relatedItemsIntegerDao.query(queryBuilder.prepare());
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return relatedItem;
    }

    /**
     * This function is used to get RelatedItem IDs which are already present in database.
     * Returns the RelatedItem ids from DB.
     */
    public List<Long> getExistingRelatedItemsIds() {
        List<Long> existingRelatedItemsIdList = new ArrayList<>();

        List<RelatedItems> existingRelatedItemsList = new ArrayList<>();

        Dao<RelatedItems, Integer> relatedItemsIntegerDao = getHelper().getRelatedItemsDao();

        QueryBuilder<RelatedItems, Integer> queryBuilder = relatedItemsIntegerDao.queryBuilder();
        // Only itemID is selected, so other fields of the returned objects are not loaded.
        queryBuilder.selectColumns("itemID");

        try {
            existingRelatedItemsList = relatedItemsIntegerDao.query(queryBuilder.prepare());

            for (RelatedItems items : existingRelatedItemsList) {
                // Ids are copied in query order and duplicates are kept; on failure the list holds
                // what was added before the error.
                existingRelatedItemsIdList.add(items.getItemID());
            }
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return existingRelatedItemsIdList;
    }

    /**
     * This function is used to add image to database.
     *
     * @param image - this is image to be inserted in database.
     */
    public void addImages(Images image) {
        try {
            getHelper().getImagesDao().create(image);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public void storeRelatedItems(List<RelatedItems> relatedItemsList, Clusters clusters) {

        int itemSize = relatedItemsList.size();

        // The map is read once before the loop and keyed by itemID; only the first boolean of each
        // entry is used here.
        HashMap<Long, boolean[]> readMap = ItemMetaDataDbAdapter.getInstance(ElnoVikApplication.getinstance().
                getActivityContext()).getReadItemMap();

        for (int i = 0; i < itemSize; i++) {
            RelatedItems relatedItem = relatedItemsList.get(i);
            relatedItem.setClusters(clusters);

            // Items missing from the map are marked unread. For example, with an entry 42 → [true,
            // …], item 42 gets sourceRead true and item 43 gets false.
            if (readMap.containsKey(relatedItem.getItemID())) {

                relatedItem.setSourceRead(readMap.get(relatedItem.getItemID())[0]);

            } else {

                relatedItem.setSourceRead(false);
            }

            // The item is inserted before its images, which are then attached to that same object.
            addRelatedItem(relatedItem);
            storeImages(relatedItem.getMoreImageNames(), relatedItem);
        }
    }

    public void storeImages(List<String> imageURLList, RelatedItems relatedItem) {
        // A null or empty list stores nothing; otherwise one Images row is added per URL in list
        // order, and a repeated URL gives a repeated row.
        if (imageURLList != null && !imageURLList.isEmpty()) {
            int imageListSize = imageURLList.size();
            for (int i = 0; i < imageListSize; i++) {
                String imageURL = imageURLList.get(i);
                Images images = new Images();
                images.setImage(imageURL);
                images.setRelatedItem(relatedItem);
                addImages(images);
            }
        }
    }

    public Map<Long, Integer> getExistingIds() {
        Dao<RelatedItems, Integer> itemsDao = getHelper().getRelatedItemsDao();

        List<RelatedItems> items = new ArrayList<>();

        try {
            // Loads only id and itemID for every row; a failed query is printed but not sent to
            // Crashlytics, and the result is then an empty map.
            items = itemsDao.queryBuilder().selectColumns("id", "itemID").query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        Map<Long, Integer> map = new HashMap<>();

        for (RelatedItems r : items) {
            // Maps server itemID to local id; if two rows share an itemID, the later row in the
            // result wins.
            map.put(r.getItemID(), r.getId());
        }

        return map;
    }
}
