/*
 * Stores and reads CommentMetadata rows through one shared adapter over the DAO from
 * OrmDatabaseHelper. Single-row writes and reads catch SQL errors, record them to Crashlytics and
 * return without throwing. getAll groups every row first by its type and then by comment id. The
 * upsert methods look a row up by id and choose insert or update from that lookup.
 */
package com.elnovik.database;

import android.content.Context;
import android.util.SparseArray;

import androidx.collection.LongSparseArray;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.dao.Dao;
import com.elnovik.model.CommentMetadata;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

public class CommentDBAdapter {

    private static CommentDBAdapter instance;
    private static OrmDatabaseHelper helper;

    public static CommentDBAdapter getInstance(Context mContext) {
        if (instance == null) {
            instance = new CommentDBAdapter(mContext.getApplicationContext());
        }
        return instance;
    }

    public CommentDBAdapter(Context mContext) {
        helper = new OrmDatabaseHelper(mContext.getApplicationContext());
    }

    //Call this method to get the database access
    private OrmDatabaseHelper getHelper() {
        return helper;
    }

    public void insert(CommentMetadata commentMetadata) {

        try {
            getHelper().getCommentMetadataDao().create(commentMetadata);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public void update(CommentMetadata commentMetadata) {
        try {
            getHelper().getCommentMetadataDao().update(commentMetadata);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public CommentMetadata get(int id) {
        CommentMetadata commentMetadata = null;
        try {
            commentMetadata = getHelper().getCommentMetadataDao().queryForId(id);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return commentMetadata;
    }

    /**
     * Builds one LongSparseArray per type, in the order 0, 2, 1, 3, 4, keyed by comment id, and
     * stores it in the outer array under that type. A type whose query fails gets no entry. If two
     * rows share a comment id, the later one replaces the earlier.
     */
    public SparseArray<LongSparseArray<CommentMetadata>> getAll() {

        SparseArray<LongSparseArray<CommentMetadata>> allStates = new SparseArray<>();

        List<Integer> allTypes = Arrays.asList(0, 2, 1, 3, 4);

        Dao<CommentMetadata, Integer> commentMetadataDao = getHelper().getCommentMetadataDao();

        for (Integer type : allTypes) {
            try {
                List<CommentMetadata> metadataList = commentMetadataDao.queryForEq("type", type);
                LongSparseArray<CommentMetadata> metadataHashMap = new LongSparseArray<>(metadataList.size());
                if (metadataList != null) {
                    for (int i = 0; i < metadataList.size(); i++) {
                        metadataHashMap.put(metadataList.get(i).getCommentId(), metadataList.get(i));
                    }
                }
                allStates.put(type, metadataHashMap);
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }
        return allStates;
    }

    /**
     * Inserts when get finds no row with this id, otherwise updates; each call costs one extra
     * read.
     */
    public void updateOrInsert(CommentMetadata commentMetadata) {
        if (get(commentMetadata.getId()) == null) {
            insert(commentMetadata);
        } else {
            update(commentMetadata);
        }
    }

    /**
     * Applies the same lookup-then-write step to each element in list order, with one lookup query
     * per element.
     */
    public void updateOrInsertAll(List<CommentMetadata> commentMetadataList) {
        for (int i = 0; i < commentMetadataList.size(); i++) {
            CommentMetadata commentMetadata = commentMetadataList.get(i);
            if (get(commentMetadata.getId()) == null) {
                insert(commentMetadata);
            } else {
                update(commentMetadata);
            }
        }
    }

}
