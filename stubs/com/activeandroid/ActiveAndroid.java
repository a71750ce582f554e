// Stand-in for ActiveAndroid (not served): only the members this app calls; the SQLite work is
// not written yet.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

public final class ActiveAndroid {

    private ActiveAndroid() {
    }

    public static void initialize(Configuration configuration) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static SQLiteDatabase getDatabase() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void dispose() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void beginTransaction() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void setTransactionSuccessful() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void endTransaction() {
        throw new UnsupportedOperationException("not written yet");
    }
}
