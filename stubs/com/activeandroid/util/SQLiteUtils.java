// Stand-in for ActiveAndroid (not served): only the members this app calls; the SQLite work is
// not written yet.
package com.activeandroid.util;

public final class SQLiteUtils {

    private SQLiteUtils() {
    }

    public static int intQuery(String sql, String[] selectionArgs) {
        throw new UnsupportedOperationException("not written yet");
    }
}
