// Stand-in for ActiveAndroid (not served): only the members this app calls, working over Android's
// SQLite.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One database per process: initialize opens it (creating the tables of the configured model
 * classes), dispose closes it, and a later initialize opens it again.
 */
public final class ActiveAndroid {

    private static final Object lock = new Object();
    private static SQLiteOpenHelper helper = null;

    private ActiveAndroid() {
    }

    /**
     * Does nothing when already initialized. The database is opened here, so a file that cannot be
     * opened throws SQLiteException to this caller.
     */
    public static void initialize(Configuration configuration) {
        synchronized (lock) {
            if (helper != null) {
                return;
            }
            final SQLiteOpenHelper created = new Helper(configuration);
            created.getWritableDatabase();
            helper = created;
        }
    }

    public static SQLiteDatabase getDatabase() {
        final SQLiteOpenHelper current;
        synchronized (lock) {
            current = helper;
        }
        if (current == null) {
            throw new IllegalStateException("ActiveAndroid is not initialized");
        }
        return current.getWritableDatabase();
    }

    public static void dispose() {
        synchronized (lock) {
            if (helper != null) {
                helper.close();
                helper = null;
            }
        }
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }

    /**
     * Creates the missing tables on a new database and on a raised version; columns of an existing
     * table are not changed.
     */
    private static final class Helper extends SQLiteOpenHelper {

        private final Configuration configuration;

        Helper(Configuration configuration) {
            super(configuration.getContext(), configuration.getDatabaseName(), null, configuration.getDatabaseVersion());
            this.configuration = configuration;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            createTables(db);
        }

        private void createTables(SQLiteDatabase db) {
            // Only classes added to the Builder get a table; ActiveAndroid also finds Model
            // subclasses itself when none are listed.
            for (Class<? extends Model> type : configuration.getModelClasses()) {
                db.execSQL(TableInfo.of(type).getCreateSql());
            }
        }
    }
}
