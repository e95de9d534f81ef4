/*
 * Stores EngagementMetadata rows through one shared adapter over the DAO from OrmDatabaseHelper.
 * Insert, update and get by id catch SQL errors, record them to Crashlytics and return without
 * throwing. The upsert methods look the id up first to decide between insert and update.
 * clearOldEntries prunes rows whose time is at or before a cutoff fourteen days back.
 */
package com.elnovik.database;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.elnovik.model.EngagementMetadata;
import com.elnovik.utilities.LogUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class EngagementsDBAdapter {

    private static EngagementsDBAdapter instance;
    private static OrmDatabaseHelper helper;

    public static EngagementsDBAdapter getInstance(Context mContext) {
        if (instance == null) {
            instance = new EngagementsDBAdapter(mContext.getApplicationContext());
        }
        return instance;
    }

    public EngagementsDBAdapter(Context mContext) {
        helper = new OrmDatabaseHelper(mContext.getApplicationContext());
    }

    //Call this method to get the database access
    private OrmDatabaseHelper getHelper() {
        return helper;
    }

    public void insert(EngagementMetadata engagementMetadata) {
        try {
            getHelper().getEngagementMetadataDao().create(engagementMetadata);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public void update(EngagementMetadata engagementMetadata) {
        try {
            getHelper().getEngagementMetadataDao().update(engagementMetadata);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public EngagementMetadata get(int id) {
        EngagementMetadata engagementMetadata = null;
        try {
            engagementMetadata = getHelper().getEngagementMetadataDao().queryForId(id);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return engagementMetadata;
    }

    /**
     * Returns every row; a failed query leaves the empty list.
     */
    public List<EngagementMetadata> getAll() {
        Dao<EngagementMetadata, Integer> engagementMetadataDao = getHelper().getEngagementMetadataDao();
        List<EngagementMetadata> allMetadata = new ArrayList<>();
        try {
            allMetadata = engagementMetadataDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return allMetadata;
    }

    /**
     * Looks the id up first and inserts when no row exists, otherwise updates.
     */
    public void updateOrInsert(EngagementMetadata engagementMetadata) {
        if (get(engagementMetadata.getId()) == null) {
            insert(engagementMetadata);
        } else {
            update(engagementMetadata);
        }
    }

    /**
     * Repeats the lookup-then-write step for each element, in list order, with one lookup query
     * per element.
     */
    public void updateOrInsertAll(List<EngagementMetadata> engagementMetadataList) {
        for (int i = 0; i < engagementMetadataList.size(); i++) {
            EngagementMetadata engagementMetadata = engagementMetadataList.get(i);
            if (get(engagementMetadata.getId()) == null) {
                insert(engagementMetadata);
            } else {
                update(engagementMetadata);
            }
        }
    }

    public void clearOldEntries() {
        try {
            Dao<EngagementMetadata, Integer> engagementMetadataDao = getHelper().getEngagementMetadataDao();
            DeleteBuilder<EngagementMetadata, Integer> deleteBuilder = engagementMetadataDao.deleteBuilder();
            // The cutoff is in milliseconds: 14 days is 1,209,600,000 ms, so rows whose time is
            // less than or equal to now minus that amount are deleted.
            long twoWeeksAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(14L);
            deleteBuilder.where().le("time", twoWeeksAgo);
            // Runs the delete straight from the builder and returns the number of rows removed,
            // which is only logged.
            int rowsAffected = deleteBuilder.delete();
            LogUtils.LOGI("Database", String.format("Deleted %d EngagementMetadata entries", rowsAffected));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
