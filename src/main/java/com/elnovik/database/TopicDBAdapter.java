/*
 * Stores topics per app language through the ORMLite Topic DAO, behind a singleton. The reads, the
 * delete and the name lookup all filter the locale column by the current language from
 * LocaleManager, so a topic saved under one language is not returned after the language changes.
 * initTopicsLocale can stamp one locale onto every row. updateOrCreate chains the name lookup with
 * either an update or an insert. SQL errors are caught and printed, some also sent to Crashlytics,
 * and the method then returns null, an empty list or nothing.
 */
package com.elnovik.database;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Topic;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TopicDBAdapter {

    private static TopicDBAdapter instance;
    /**
     * Static and shared; each constructor call replaces it with a new helper.
     */
    private static OrmDatabaseHelper helper;

    /**
     * Builds the adapter once from the application context; later calls return the same object and
     * ignore their argument.
     */
    public static TopicDBAdapter getInstance(Context context) {
        if (instance == null)
        {
            instance = new TopicDBAdapter(context.getApplicationContext());
        }
        return instance;
    }

    public TopicDBAdapter(Context context) {
        helper = new OrmDatabaseHelper(context.getApplicationContext());
    }

    private OrmDatabaseHelper getHelper() {
        return helper;
    }

    public void addTopic(Topic mTopic) {
        try {
            getHelper().getTopicDao().create(mTopic);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Upsert keyed by name within the current locale. An existing row has its locale, followed
     * flag and type overwritten and is updated; otherwise a new row with the same fields is
     * inserted. A topic with the same name under another locale is not found by the lookup, so it
     * gets a separate new row.
     */
    public void updateOrCreate(String topic, boolean followed, int topicType) {
        Topic topicObject = getTopicsByName(topic);
        if(topicObject != null) {
            topicObject.setLocale(getCurrentLocale());
            topicObject.setFollowed(followed);
            topicObject.setTopicType(topicType);
            updateTopic(topicObject);
        } else {
            Topic newTopic =new Topic();
            newTopic.setTopicName(topic);
            newTopic.setFollowed(followed);
            newTopic.setTopicType(topicType);
            newTopic.setLocale(getCurrentLocale());
            addTopic(newTopic);
        }
    }

    public void updateTopic(Topic mTopic) {
        try {
            getHelper().getTopicDao().update(mTopic);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Deletes only rows matching both the name and the current locale; the same name stored under
     * other locales stays.
     */
    public void deleteByTopicName(String topicName) {
        try {
            DeleteBuilder<Topic, Integer> builder = getHelper().getTopicDao().deleteBuilder();
            SelectArg selectArgTopic = new SelectArg();
            selectArgTopic.setValue(topicName);
            SelectArg selectArgLocale = new SelectArg();
            selectArgLocale.setValue(getCurrentLocale());
            builder.where()
                    .eq("topicName", selectArgTopic).and()
                    .eq("locale", selectArgLocale);
            getHelper().getTopicDao().delete(builder.prepare());
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Returns the first row matching both the name and the current locale, or null when none
     * matches or the query fails. updateOrCreate uses that null to choose an insert.
     */
    public Topic getTopicsByName(String topicName) {
        Dao<Topic, Integer> dao =  getHelper().getTopicDao();
        QueryBuilder<Topic, Integer> builder = dao.queryBuilder();
        try {
            SelectArg selectArgTopic = new SelectArg();
            selectArgTopic.setValue(topicName);
            SelectArg selectArgLocale = new SelectArg();
            selectArgLocale.setValue(getCurrentLocale());
            builder.where().eq("topicName", selectArgTopic).and()
                    .eq("locale", selectArgLocale);
            List<Topic> topics = dao.query(builder.prepare());
            if(topics != null && !topics.isEmpty()) {
                return topics.get(0);
            }
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Starts from null, so a SQL failure returns null here rather than an empty list.
     */
    public List<Topic> getAllTopics() {
        List<Topic> allTopics = null;
        try {
            QueryBuilder<Topic, Integer> builder = getHelper().getTopicDao().queryBuilder();
            SelectArg selectArgLocale = new SelectArg();
            selectArgLocale.setValue(getCurrentLocale());
            builder.where().eq("locale", selectArgLocale);
            allTopics = getHelper().getTopicDao().query(builder.prepare());
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return allTopics;
    }

    /**
     * Returns the rows of the given type in the current locale, or null if the query fails.
     */
    public List<Topic> getTopicsByType(int iTopicType) {
        List<Topic> topicsByType = null;
        Dao<Topic, Integer> dao =  getHelper().getTopicDao();
        QueryBuilder<Topic, Integer> builder = dao.queryBuilder();
        Where<Topic, Integer> where = builder.where();
        try {
            where.eq("topicType", iTopicType).and()
                    .eq("locale", getCurrentLocale());
            topicsByType = dao.query(builder.prepare());
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return topicsByType;
    }

    /**
     * Matches any type in the given list, within the current locale. A failure is only printed,
     * not sent to Crashlytics, and the empty list is returned.
     */
    public List<Topic> getTopicsByTypeIn(List<Integer> iTopicType) {
        List<Topic> topicsByType = new ArrayList<>();
        Dao<Topic, Integer> dao =  getHelper().getTopicDao();
        QueryBuilder<Topic, Integer> builder = dao.queryBuilder();
        Where<Topic, Integer> where = builder.where();
        try {
            where.in("topicType", iTopicType).and()
                    .eq("locale", getCurrentLocale());
            topicsByType = dao.query(builder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return topicsByType;
    }

    /**
     * Returns the followed topics of the current locale, whatever their type. If the query fails,
     * the result is an empty list.
     */
    public List<Topic> getFollowedTopics() {
        List<Topic> topicsByType = new ArrayList<>();
        Dao<Topic, Integer> dao =  getHelper().getTopicDao();
        QueryBuilder<Topic, Integer> builder = dao.queryBuilder();
        Where<Topic, Integer> where = builder.where();
        try {
            where.eq("followed", true).and()
                    .eq("locale", getCurrentLocale());
            topicsByType = dao.query(builder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return topicsByType;

    }

    /**
     * Reads only the topicName column with a raw query, binding the current locale to the single
     * placeholder. Each result row's first element is the name; a failure yields an empty list.
     */
    public List<String> getBlockedTopicName() {
        List<String> blockedTopics = new ArrayList<>();
        Dao<Topic, Integer> dao = getHelper().getTopicDao();
        try {
            // topic types 1 and 4 are the blocked ones
            String query = "select topicName from Topic where topicType in(1, 4) and locale = ?";
            GenericRawResults<String[]> results =  dao.queryRaw(query, getCurrentLocale());
            for(String[] result : results.getResults()){
                blockedTopics.add(result[0]);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return blockedTopics;
    }

    /**
     * TextUtils.isEmpty is also true for null, so a null language code becomes an empty string and
     * callers always get a non-null value.
     */
    private String getCurrentLocale(){
        String currentLocale = LocaleManager.getInstance().getCurrentLocale().getLang();
        if(TextUtils.isEmpty(currentLocale)){
            currentLocale = "";
        }
        return currentLocale;
    }

    /**
     * Writes defaultLocale into the locale column of every Topic row, with no where clause. Topics
     * saved under any language thus move to this one and are returned by the locale-filtered
     * queries while it is current.
     */
    public void initTopicsLocale(String defaultLocale) {
        try {
            UpdateBuilder<Topic, Integer> builder = getHelper().getTopicDao().updateBuilder();
            builder.updateColumnValue("locale", defaultLocale);
            builder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Order-insensitive comparison that returns true when either list is null. Sizes must match,
     * and then each standing topic must be found in explicitTopics through Topic's equals. For
     * example, [A, B] against [B, A] gives true, while [A, B] against [A, C] gives false once B is
     * checked.
     */
    public static boolean sameTopicLists(List<Topic> standingTopics, List<Topic> explicitTopics) {
        if(standingTopics != null && explicitTopics != null){
            if(standingTopics.size() != explicitTopics.size()){
                return false;
            }
            for(Topic topic : standingTopics){
                if(!explicitTopics.contains(topic)){
                    return false;
                }
            }
        }
        return true;
    }
}
