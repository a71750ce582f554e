/*
 * Maps image cache keys to files in a single cache directory that is resolved lazily.
 * getCacheDirectory resolves the directory once under a lock, and each getFile overload goes
 * through it. Each file is named by Crypt.hash of its key with "MD5", so equal keys share one
 * file.
 */
package com.obrera.library.services.bitmaploader;

import android.content.Context;

import com.obrera.library.services.Crypt;
import com.obrera.library.services.Migration;

import java.io.File;
import java.net.URL;

public class BitmapLoaderCacheFiles {

    private final Context context;

    private File directory = null;
    private boolean directoryLoaded = false;
    private final Object lock = new Object();

    public BitmapLoaderCacheFiles(Context context) {
        this.context = context;
    }

    public File getCacheDirectory() {
        synchronized (lock) {
            if (!directoryLoaded) {
                final File directoryLocal = Migration.INSTANCE.externalFile(context, "images");
                // A null result is remembered too, because directoryLoaded is set either way, so a
                // missing or uncreatable directory is never retried.
                directory = directoryLocal != null && (directoryLocal.isDirectory() || directoryLocal.mkdirs()) ? directoryLocal : null;
                directoryLoaded = true;
            }
        }
        return directory;
    }

    public File getFile(URL url) {
        return getFile(url.toString());
    }

    public File getFile(int type, String uri, int width, int height) {
        // Key example: type 1, size 200x100 and uri "a.png" give "1:200x100:a.png". A zero or
        // negative width or height yields null.
        return width > 0 && height > 0 ? getFile(type + ":" + width + "x" + height + ":" + uri) : null;
    }

    private File getFile(String filename) {
        final File directoryLocal = getCacheDirectory();
        return directoryLocal == null ? null : new File(directoryLocal, Crypt.hash(filename, "MD5"));
    }
}
