/*
 * Decides where cached image files live, judges when they expire, and sweeps expired ones. getFile
 * returns a file in the cache directory, or null when caching is off. isFileExpired judges a file
 * by its modification time and the cacheExpire code. Negative codes also record an expiry time in
 * a SQLite table that cleanup later sweeps. cleanup and changeCacheUsers share a counter and a
 * flag, so a sweep waits for registered users and users wait for a sweep.
 */
package com.obrera.library.services.bitmaploader.background;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.obrera.library.services.bitmaploader.BitmapLoaderCacheFiles;
import com.obrera.library.services.image.Image;

import java.io.File;
import java.net.URL;
import java.util.Date;

public class BitmapLoaderCache {

    private final static String TABLE = "files";

    private final File directory;
    private final SQLiteDatabase connection;
    private final BitmapLoaderCacheFiles cacheFiles;

    private int cacheUsers = 0;
    private boolean cleanupInProgress = false;
    private final Object lock = new Object();

    BitmapLoaderCache(Context context) {
        cacheFiles = new BitmapLoaderCacheFiles(context);
        directory = cacheFiles.getCacheDirectory();
        connection = SQLiteDatabase.openOrCreateDatabase(getDatabaseFile(context).getAbsolutePath(), null);
        initializeDatabase();
    }

    //region Get Cache Files

    public static File getDatabaseFile(Context context) {
        return new File(context.getFilesDir(), "database.images.sqlite");
    }

    File getFile(URL url, long cacheExpire) {
        return getFile(cacheFiles.getFile(url), cacheExpire);
    }

    File getFileResized(int type, String uri, int width, int height, long cacheExpire) {
        final File file = cacheFiles.getFile(type, uri, width, height);
        return file == null ? null : getFile(file, cacheExpire);
    }

    private File getFile(File file, long cacheExpire) {
        // An expiration of 0 disables the cache
        if (directory == null || cacheExpire == 0) {
            return null;
        }

        // Negative codes are timed by the database rather than by file age. Each call replaces the
        // row, so every lookup moves the expiry forward.
        if (cacheExpire < 0) {
            addFileIfNotExists(file, cacheExpire);
        }

        return file;
    }

    boolean isFileExpired(File file, long cacheExpire) {
        // Codes 2, -2 and 0 always count as expired. A code above 2 is an age in milliseconds:
        // 60000 expires a file written at time T from T + 60000 on. Codes 1, -1, -3 and -4 never
        // expire by this check.
        return file == null || !file.isFile() ||
                cacheExpire == 2 ||
                cacheExpire == -2 ||
                cacheExpire == 0 ||
                cacheExpire > 1 && new Date().getTime() >= file.lastModified() + cacheExpire;
    }

    Bitmap save(Bitmap bitmap, File destination) {
        Image.INSTANCE.saveToFile(bitmap, destination);
        return bitmap;
    }

    //endregion

    //region File List

    private void initializeDatabase() {
        connection.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (file VARCHAR(255) PRIMARY KEY ASC, expire INTEGER)");
    }

    private void addFileIfNotExists(File file, long cacheExpire) {
        // -4: one day, -3: six hours, -2: expires at once
        long cacheTime = cacheExpire == -4 ? 1000 * 60 * 60 * 24 :
                cacheExpire == -3 ? 1000 * 60 * 60 * 6 :
                        cacheExpire == -2 ? 0 : -1;

        // Example: -3 at time T stores expire T + 21,600,000, while -1 or any other unlisted
        // negative code reaches the exception below.
        if (cacheTime != -1) {
            final ContentValues values = new ContentValues();
            values.put("file", file.getName());
            values.put("expire", new Date().getTime() + cacheTime);
            connection.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        } else {
            throw new RuntimeException("Invalid expiration: " + cacheExpire);
        }
    }

    void cleanup() {
        // Spins until no load holds the cache, then raises the flag inside the same lock, so no
        // load can register between the check and the sweep.
        while (true) {
            synchronized (lock) {
                if (cacheUsers <= 0) {
                    cleanupInProgress = true;
                    break;
                }
            }
            Thread.yield();
        }

        final Cursor list = connection.query(TABLE, null, "expire < ?", new String[]{String.valueOf(new Date().getTime())}, null, null, null, null);
        final int fieldFile = list.getColumnIndex("file");

        while (list.moveToNext()) {
            File file = new File(directory, list.getString(fieldFile));
            // A row is dropped only when its file is gone or was deleted. Rows whose file could
            // not be deleted stay for the next sweep.
            if (!file.exists() || file.delete()) {
                connection.delete(TABLE, "file = ?", new String[]{file.getName()});
            }
        }
        list.close();
        synchronized (lock) {
            cleanupInProgress = false;
        }
    }

    /**
     * Callers add 1 before using cache files and -1 afterwards. The call keeps yielding while a
     * sweep runs.
     */
    void changeCacheUsers(int value) {
        while (true) {
            synchronized (lock) {
                if (!cleanupInProgress) {
                    cacheUsers += value;
                    break;
                }
            }
            Thread.yield();
        }
    }

    //endregion
}
