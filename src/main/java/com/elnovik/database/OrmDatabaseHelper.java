package com.elnovik.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.elnovik.model.Clusters;
import com.elnovik.model.CommentMetadata;
import com.elnovik.model.EngagementMetadata;
import com.elnovik.model.Images;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.SoapboxMetadata;
import com.elnovik.model.Source;
import com.elnovik.model.Topic;
import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class OrmDatabaseHelper extends OrmLiteSqliteOpenHelper {

    // name of the database file
    private static final String DATABASE_NAME = "ElnoVikDb.sqlite";
    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = 13;

    // cached DAO objects, created lazily by their getters
    private Dao<Clusters, Integer> clustersDao = null;
    private Dao<RelatedItems, Integer> relatedItemDao = null;
    private Dao<Images, Integer> imagesDao = null;
    private Dao<Topic, Integer> topicDao = null;
    private Dao<Source, Integer> sourceDao = null;
    /**
     * Backs getItemMetadataDao; the version 6 upgrade step renames the old ReadNews table to
     * ItemMetadata.
     */
    private Dao<ItemMetadata, Integer> readNewsDao = null;
    private Dao<CommentMetadata, Integer> commentMetadataDao = null;
    private Dao<SoapboxMetadata, Integer> soapboxMetadataDao = null;
    private Dao<EngagementMetadata, Integer> engagementsDao = null;

    public OrmDatabaseHelper(Context context) {
        // Keeps only the application context, so a helper held in a static field does not keep an
        // activity alive.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    public OrmDatabaseHelper(Context context, String name, int version) {
        super(context.getApplicationContext(), name, null, version);
    }

    @Override
    public ConnectionSource getConnectionSource() {
        return super.getConnectionSource();
    }


    /**
     * This is called when the database is first created. Usually you should call createTable statements here to create the tables that will store
     * your data.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // Nine tables are created, one per model class, and each later DAO getter expects its
        // table to exist.
        try {
            TableUtils.createTable(connectionSource, Clusters.class);
            TableUtils.createTable(connectionSource, RelatedItems.class);
            TableUtils.createTable(connectionSource, Images.class);
            TableUtils.createTable(connectionSource, Topic.class);
            TableUtils.createTable(connectionSource, ItemMetadata.class);
            TableUtils.createTable(connectionSource, Source.class);
            TableUtils.createTable(connectionSource, CommentMetadata.class);
            TableUtils.createTable(connectionSource, EngagementMetadata.class);
            TableUtils.createTable(connectionSource, SoapboxMetadata.class);
        } catch (SQLException e) {
            Log.e(OrmDatabaseHelper.class.getName(), "Can't create database", e);
            // An android.database.SQLException aborts creation by rethrowing it unchecked.
            throw new RuntimeException(e);
        } catch (java.sql.SQLException e) {
            // ORMLite's checked java.sql.SQLException is only printed, so any tables created
            // before the failure stay and the rest are missing.
            e.printStackTrace();
        }
    }

    /**
     * This is called when your application is upgraded and it has a higher version number. This allows you to adjust the various data to match the
     * new version number.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            LogUtils.LOGI("Database", String.format("Upgrade %d %d", oldVersion, newVersion));

            // Each version check adds statements only when the stored version is older, so an
            // install several versions behind gets every missed step in version order. For
            // example, from version 9 the queue holds the Topic followed column, the
            // SoapboxMetadata table, the CommentMetadata type column and the RelatedItems
            // proprietaryContent column, followed by the type reset after the loop.
            List<String> statements = new ArrayList<>();
            if (oldVersion < 2) {
                statements.add("alter table RelatedItems add column `isReadLater` INTEGER");
            }

            if (oldVersion < 3) {
                try {
                    // The Source table's create statements come from its current class mapping and
                    // are queued rather than run at once.
                    statements.addAll(TableUtils.getCreateTableStatements(connectionSource, Source.class));
                } catch (java.sql.SQLException e) {
                    e.printStackTrace();
                }
            }

            if (oldVersion < 4) {
                // These refer to ReadNews because the rename to ItemMetadata is queued later, in
                // the version 6 step.
                statements.add("alter table ReadNews add column `locale` STRING default ''");
                statements.add("alter table Topic add column `locale` STRING default ''");
            }

            if (oldVersion < 5) {
                try {
                    statements.addAll(TableUtils.getCreateTableStatements(connectionSource, CommentMetadata.class));
                } catch (java.sql.SQLException e) {
                    e.printStackTrace();
                }
            }

            if (oldVersion < 6) {
                statements.add("alter table ReadNews add column `activeTag` STRING default ''");
                // The activeTag column is added before the rename, and since the queue runs in
                // order both statements hit the table under its old name.
                statements.add("alter table ReadNews rename to ItemMetadata");
            }

            if (oldVersion < 10) {
                statements.add("alter table Topic add column `followed` INTEGER");
            }

            if (oldVersion < 11) {
                try {
                    statements.addAll(TableUtils.getCreateTableStatements(connectionSource, SoapboxMetadata.class));
                    // From an old version below 5 the CommentMetadata table is created earlier in
                    // this same queue from its current mapping, so the type column is only added
                    // to a table that existed before this upgrade.
                    if (oldVersion >= 5) {
                        statements.add("alter table CommentMetadata add column `type` INTEGER");
                    }
                } catch (java.sql.SQLException e) {
                    e.printStackTrace();
                }
            }

            if (oldVersion < 12) {
                statements.add("alter table RelatedItems add column `proprietaryContent` INTEGER");
            }

            if (oldVersion < 13) {
                // Runs at once, before the queued statements, so the later ALTER statements that
                // name ItemMetadata and RelatedItems find tables with the expected names.
                maybeRenameTurkishTables(database); // execute right before database execSQL statements
                try {
                    // Created directly instead of queued, and skipped if the table is already
                    // there.
                    TableUtils.createTableIfNotExists(connectionSource, EngagementMetadata.class);
                } catch (java.sql.SQLException e) {
                    e.printStackTrace();
                }
            }

            // An android SQLException here stops the loop, so later statements and the type reset
            // below are skipped.
            for (String statement : statements) {
                database.execSQL(statement);
            }

            if (oldVersion < 11) {
                // Runs after the loop because the type column only exists once the queued ALTER
                // has run; every existing comment row gets type 0.
                database.execSQL("UPDATE COMMENTMETADATA set type = " + String.valueOf(0));
            }
        } catch (SQLException e) {
            // The failure is logged and sent to Crashlytics with both version numbers, and is not
            // rethrown, so onUpgrade returns normally.
            Log.e(OrmDatabaseHelper.class.getName(), "exception during onUpgrade", e);
            FirebaseCrashlytics.getInstance().setCustomKey("oldVersion", oldVersion);
            FirebaseCrashlytics.getInstance().setCustomKey("newVersion", newVersion);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void maybeRenameTurkishTables(SQLiteDatabase database) {
        // Maps table names that contain a dotless ı to the same names with a plain i; fixRename
        // renames each one that exists.
        HashMap<String, String> map = new HashMap<>(3);
        map.put("ıtemmetadata", "itemmetadata");
        map.put("ımages", "images");
        map.put("relatedıtems", "relateditems");

        fixRename(database, map);
    }

    public void fixRename(SQLiteDatabase db, HashMap<String, String> faultyNamesMap) {
        Iterator<String> iterator = faultyNamesMap.keySet().iterator();

        while (iterator.hasNext()) {
            String faulty = iterator.next();
            // Only tables found in sqlite_master are renamed, so a database without these names is
            // left untouched.
            if (this.isTableExists(db, faulty)) {
                try {
                    // Each rename has its own catch, so one failed rename does not stop the rest;
                    // the names are placed straight into the SQL text.
                    db.execSQL(String.format("alter table %1$s rename to %2$s", faulty, faultyNamesMap.get(faulty)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isTableExists(SQLiteDatabase db, String faulty) {
        boolean exists = false;

        Cursor cursor = null;
        try {
            // The table name is passed as a bound argument, and a query error leaves exists false.
            cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{faulty});
            if (cursor.getCount() > 0) {
                exists = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }

        // True only when sqlite_master lists a table with exactly this name; false when it is
        // missing or the query fails.
        return exists;
    }

    /**
     * Returns the Database Access Object (DAO) for our Clusters class. It will create it or just give the cached value.
     */
    public Dao<Clusters, Integer> getClustersDao() {
        // The DAO is created on first call and cached; if getDao fails the field stays null, the
        // caller gets null, and the next call tries again. The other getters below follow the same
        // pattern.
        if (clustersDao == null) {
            try {
                clustersDao = getDao(Clusters.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return clustersDao;
    }

    public Dao<RelatedItems, Integer> getRelatedItemsDao() {
        if (relatedItemDao == null) {
            try {
                relatedItemDao = getDao(RelatedItems.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return relatedItemDao;
    }

    public Dao<Images, Integer> getImagesDao() {
        if (imagesDao == null) {
            try {
                imagesDao = getDao(Images.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return imagesDao;
    }

    public Dao<Topic, Integer> getTopicDao() {
        if (topicDao == null) {
            try {
                topicDao = getDao(Topic.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return topicDao;
    }

    public Dao<Source, Integer> getSourceDao() {
        if (sourceDao == null) {
            try {
                sourceDao = getDao(Source.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return sourceDao;
    }

    public Dao<ItemMetadata, Integer> getItemMetadataDao() {
        if (readNewsDao == null) {
            try {
                readNewsDao = getDao(ItemMetadata.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return readNewsDao;
    }

    public Dao<SoapboxMetadata, Integer> getSoapboxMetadataDao() {
        if (soapboxMetadataDao == null) {
            try {
                soapboxMetadataDao = getDao(SoapboxMetadata.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return soapboxMetadataDao;
    }

    public Dao<CommentMetadata, Integer> getCommentMetadataDao() {
        if (commentMetadataDao == null) {
            try {
                commentMetadataDao = getDao(CommentMetadata.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return commentMetadataDao;
    }

    public Dao<EngagementMetadata, Integer> getEngagementMetadataDao() {
        if (engagementsDao == null) {
            try {
                engagementsDao = getDao(EngagementMetadata.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return engagementsDao;
    }

    public void dropAllDao() {
        try {
            // Drops with errors ignored, so a missing table does not stop the others, then
            // recreates the five tables empty. Source, CommentMetadata, EngagementMetadata and
            // SoapboxMetadata keep their rows. A failure in any step skips every later step.
            TableUtils.dropTable(getConnectionSource(), Clusters.class, true);
            TableUtils.dropTable(getConnectionSource(), RelatedItems.class, true);
            TableUtils.dropTable(getConnectionSource(), Images.class, true);
            TableUtils.dropTable(getConnectionSource(), Topic.class, true);
            TableUtils.dropTable(getConnectionSource(), ItemMetadata.class, true);
            TableUtils.createTable(getConnectionSource(), Clusters.class);
            TableUtils.createTable(getConnectionSource(), RelatedItems.class);
            TableUtils.createTable(getConnectionSource(), Images.class);
            TableUtils.createTable(getConnectionSource(), Topic.class);
            TableUtils.createTable(getConnectionSource(), ItemMetadata.class);
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
    }

    public void dropClusterDao() {
        try {
            // Same as dropAllDao but limited to Clusters, RelatedItems and Images; Topic and
            // ItemMetadata rows are kept.
            TableUtils.dropTable(getConnectionSource(), Clusters.class, true);
            TableUtils.dropTable(getConnectionSource(), RelatedItems.class, true);
            TableUtils.dropTable(getConnectionSource(), Images.class, true);
            TableUtils.createTable(getConnectionSource(), Clusters.class);
            TableUtils.createTable(getConnectionSource(), RelatedItems.class);
            TableUtils.createTable(getConnectionSource(), Images.class);
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
    }

    public long getDatabaseSize() {
        Cursor cursor = getReadableDatabase().rawQuery("pragma page_size;", null);
        long pageSize = 0L;
        long pageCount = 0L;
        if (cursor.moveToFirst()) {
            pageSize = cursor.getLong(0);
            cursor.close();
        }

        cursor = getReadableDatabase().rawQuery("pragma page_count;", null);
        if (cursor.moveToFirst()) {
            pageCount = cursor.getLong(0);
            cursor.close();
        }

        cursor.close();

        // Size in bytes as page size times page count, for example 4096 bytes × 250 pages =
        // 1,024,000.
        return pageSize * pageCount;
    }
}
