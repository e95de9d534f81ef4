/*
 * Persists SoapboxMetadata rows and exposes them through the SoapboxStore interface as RxJava
 * Observable and Completable values. Every write path goes through updateOrInsert, which looks a
 * row up by id and inserts or updates it. The Rx methods only wrap the blocking DAO calls, so no
 * database work happens until a subscriber subscribes.
 */
package com.elnovik.database;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.dao.Dao;
import com.elnovik.model.SoapboxMetadata;

import io.reactivex.Completable;
import io.reactivex.Observable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SoapboxDBAdapter implements SoapboxStore {
    private static SoapboxDBAdapter instance;
    /**
     * Static and replaced whenever a new adapter is constructed, so all instances use the most
     * recently created helper.
     */
    private static OrmDatabaseHelper helper;

    public static SoapboxDBAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new SoapboxDBAdapter(context.getApplicationContext());
        }
        return instance;
    }

    public SoapboxDBAdapter(Context context) {
        helper = new OrmDatabaseHelper(context.getApplicationContext());
    }

    private OrmDatabaseHelper getHelper() {
        return helper;
    }

    public void insert(SoapboxMetadata metadata) {
        try {
            getHelper().getSoapboxMetadataDao().create(metadata);
        } catch (SQLException exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
            exception.printStackTrace();
        }
    }

    public void update(SoapboxMetadata metadata) {
        try {
            getHelper().getSoapboxMetadataDao().update(metadata);
        } catch (SQLException exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
            exception.printStackTrace();
        }
    }

    public SoapboxMetadata get(int uniqueID) {
        SoapboxMetadata metadata = null;
        try {
            metadata = getHelper().getSoapboxMetadataDao().queryForId(uniqueID);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return metadata;
    }

    public List<SoapboxMetadata> getAll() {
        Dao<SoapboxMetadata, Integer> dao = getHelper().getSoapboxMetadataDao();

        try {
            return dao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    public void updateOrInsert(SoapboxMetadata metadata) {
        // A lookup that fails returns null, so an error is treated like a missing row and an
        // insert is tried.
        if (get(metadata.id) == null) {
            insert(metadata);
        } else {
            update(metadata);
        }
    }


    /**
     * Each element does its own lookup followed by an insert or update, so a list of n items costs
     * n queries plus n writes.
     */
    public void updateOrInsertAll(List<SoapboxMetadata> metadatas) {
        for (int i = 0; i < metadatas.size(); ++i) {
            SoapboxMetadata temp = metadatas.get(i);
            if (get(temp.id) == null) {
                insert(temp);
            } else {
                update(temp);
            }
        }
    }

    @Override
    public Observable<List<SoapboxMetadata>> getMetadatas() {
        // The query runs again on each subscription; on SQL failure getAll emits an empty list
        // instead of an error.
        return Observable.fromCallable(this::getAll);
    }

    @Override
    public Completable setStatus(final long id, final int type, final int status) {
        // The constructor receives status before type, the reverse of this method's parameter
        // order.
        return Completable.fromAction(() -> updateOrInsert(new SoapboxMetadata(id, status, type)));
    }

    @Override
    public Completable setVotedOption(final SoapboxMetadata metadata) {
        return Completable.fromAction(() -> updateOrInsert(metadata));
    }

    @Override
    public Completable setReadToken(final SoapboxMetadata metadata) {
        return Completable.fromAction(() -> updateOrInsert(metadata));
    }
}
