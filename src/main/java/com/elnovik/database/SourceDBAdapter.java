/*
 * Wraps the ORMLite DAO for Source rows behind a process-wide singleton, with calls to create,
 * update, delete by name and look up sources, including blocked ones. Every method reaches the
 * database through the static helper built in the constructor, so an adapter must exist before any
 * call. SQL failures never propagate. Each method reports the exception to Crashlytics, prints it
 * and returns its fallback: nothing, an empty list, or a new default Source.
 */
package com.elnovik.database;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.elnovik.model.Source;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SourceDBAdapter {

    private static SourceDBAdapter instance;
    /**
     * Static and shared by every instance; each constructor call replaces it with a new helper.
     */
    private static OrmDatabaseHelper helper;

    private List<Source> blockedSources;

    /**
     * Creates the adapter on the first call only, from the application context rather than the
     * caller's context; later calls ignore their argument.
     */
    public static SourceDBAdapter getInstance(Context context) {
        if (instance == null)
        {
            instance = new SourceDBAdapter(context.getApplicationContext());
        }
        return instance;
    }

    public SourceDBAdapter(Context context) {
        helper = new OrmDatabaseHelper(context);
    }

    private OrmDatabaseHelper getHelper() {
        return helper;
    }

    public void addSource(Source mSource) {
        try {
            getHelper().getSourceDao().create(mSource);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public void updateSource(Source mSource) {
        try {
            getHelper().getSourceDao().update(mSource);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Saves a new Source carrying the given name and blocked status through addSource, so a SQL
     * failure is recorded and printed rather than thrown.
     */
    public void addBlockedSource(String blockedSource) {
        Source source = new Source(blockedSource);
        source.setStatus(Source.STATUS_BLOCKED);
        addSource(source);
    }

    /**
     * Deletes every Source row whose name column equals sourceName, whatever its status, not only
     * blocked ones. The name is bound through a SelectArg, so it is passed as a query argument
     * rather than pasted into the SQL text.
     */
    public void removeBlockedSource(String sourceName) {
        try {
            DeleteBuilder<Source, Integer> builder = getHelper().getSourceDao().deleteBuilder();
            SelectArg mSelectArgSourceName = new SelectArg();
            mSelectArgSourceName.setValue(sourceName);
            builder.where().eq("name", mSelectArgSourceName);
            getHelper().getSourceDao().delete(builder.prepare());
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Returns the first row whose name matches. When none matches or the query fails, it returns a
     * new, unsaved Source with STATUS_DEFAULT, so callers never get null. For example, an unknown
     * name "x" yields Source("x", STATUS_DEFAULT) and nothing is written to the table.
     */
    public Source getSourceByName(String sourceName) {
        List<Source> sources = new ArrayList<>();
        Dao<Source, Integer> dao =  getHelper().getSourceDao();
        QueryBuilder<Source, Integer> builder = dao.queryBuilder();
        SelectArg mSelectArgSourceName = new SelectArg();
        mSelectArgSourceName.setValue(sourceName);
        Where<Source, Integer> where = builder.where();
        try {
            where.eq("name", mSelectArgSourceName);
            sources = dao.query(builder.prepare());
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        if(sources == null || sources.size() == 0)
        {
            return new Source(sourceName, Source.STATUS_DEFAULT);
        }else
        {
            return sources.get(0);
        }
    }

    /**
     * Returns every Source row; if the query fails, the empty list created up front is returned
     * instead.
     */
    public List<Source> getAllSources() {
        List<Source> sources = new ArrayList<>();
        try {
            sources = getHelper().getSourceDao().queryForAll();
        } catch (SQLException e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return sources;
    }

    /**
     * Reads only the name column through a raw query. Each result row is a String array whose
     * first element is the name. If the query fails, the list comes back empty.
     */
    public List<String> getAllSourcesNames() {
        List<String> sourceNames = new ArrayList<>();
        Dao<Source, Integer> dao = getHelper().getSourceDao();
        try {
            GenericRawResults<String[]> results = dao.queryRaw("select name from Source");
            for(String[] result : results.getResults()){
                sourceNames.add(result[0]);
            }
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return sourceNames;
    }
}
