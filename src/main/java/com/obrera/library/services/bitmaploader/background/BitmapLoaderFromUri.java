/*
 * Turns a source code and uri into a bitmap fitted to width and height, caching both downloads and
 * resized results. load throttles a cache sweep, registers with the cache while working, and
 * converts the result to ARGB_8888. loadInternal first tries the resized cache file, then opens
 * the raw stream through open. For URLs, open reads a downloaded copy kept by openUrl and
 * downloadToFile. Source 10 only fills the download cache and returns a shared 1x1 placeholder.
 */
package com.obrera.library.services.bitmaploader.background;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obrera.library.services.image.Image;
import com.obrera.library.services.utility.AndroidApplication;
import com.obrera.library.services.utility.TempFile;

import de.marcreichelt.webp_backport.WebPBackport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.apache.commons.io.IOUtils;

class BitmapLoaderFromUri {

    private final static Bitmap BITMAP_DOWNLOADED = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

    private final Context context;
    private final AssetManager assetManager;

    private final Object lock = new Object();
    private final BitmapLoaderCache cache;
    private long lastCleanup;

    BitmapLoaderFromUri(Context context) {
        this.context = context;
        this.lastCleanup = System.currentTimeMillis();
        this.assetManager = context.getAssets();
        this.cache = new BitmapLoaderCache(context);
    }

    //region Load

    Bitmap load(int source, String uri, int width, int height, long cacheExpire) throws IOException {
        // The sweep runs before this thread registers as a cache user. The sweep waits for the
        // user count to reach zero, so it would otherwise wait on this thread.
        cleanup();

        cache.changeCacheUsers(1);

        try {
            Bitmap bitmap = loadInternal(source, uri, width, height, cacheExpire);

            // Other formats are copied and the original recycled, so every non-null result is
            // ARGB_8888.
            if (bitmap != null && !bitmap.getConfig().equals(Bitmap.Config.ARGB_8888)) {
                Bitmap bitmapOld = bitmap;
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                bitmapOld.recycle();
            }

            return bitmap;

        } catch (final IOException e) {

            throw e;

        } catch (final Throwable e) {

            // Any other throwable, OutOfMemoryError included, reaches the caller as an
            // IOException.
            throw new IOException(e);

        } finally {

            cache.changeCacheUsers(-1);
        }
    }

    //endregion

    //region Load Internal

    private Bitmap loadInternal(int source, String uri, int width, int height, long cacheExpire) throws Throwable {

        final File cacheFile = cache.getFileResized(source, uri, width, height, cacheExpire);
        // The resized file key includes source, width and height, so each size of one uri is
        // cached separately. A null file counts as expired.
        final boolean isImageExistInCache = !cache.isFileExpired(cacheFile, cacheExpire);

        // Source 10 only downloads the image into the cache
        if (isImageExistInCache && source != 10) {
            Bitmap bitmap = Image.INSTANCE.loadFromFile(cacheFile);
            if (bitmap != null) {
                return bitmap;
            }
        }

        if (source == 10 && isImageExistInCache) {
            return BITMAP_DOWNLOADED;

        } else if (source == 10) {

            InputStream stream = null;
            try {
                // Opening the URL is enough, because openUrl downloads into the cache before
                // returning a stream, which is then closed unread.
                stream = open(0, uri, cacheExpire);
            } finally {
                IOUtils.closeQuietly(stream);
            }
            return BITMAP_DOWNLOADED;

        } else {

            // tryLoadResizedBitmap receives a lambda that opens the stream rather than an open
            // stream. A non-null result is saved to the resized cache file and returned.
            final Bitmap bitmap = Image.INSTANCE.tryLoadResizedBitmap(width, height, () -> open(source, uri, cacheExpire));
            if (bitmap != null) {
                return cache.save(bitmap, cacheFile);
            }

            InputStream stream = null;
            try {
                stream = open(source, uri, cacheExpire);
                if (stream == null) return null;

                final Bitmap bitmapFull;

                // The backport decoder is used only for non-URL .webp sources, and only when
                // WebPBackport reports its library in use. It needs the whole stream as a byte
                // array.
                if (source != 0 && uri.endsWith(".webp") && WebPBackport.isLibraryUsed()) {
                    bitmapFull = WebPBackport.decode(IOUtils.toByteArray(stream));
                } else {
                    bitmapFull = BitmapFactory.decodeStream(stream, null, null);
                }

                Bitmap bitmapResized = null;
                // Up to three resize attempts, with two seconds between them after each
                // OutOfMemoryError.
                for (int i = 0; i < 3; i++) {
                    try {
                        bitmapResized = Image.INSTANCE.resizeBitmap(bitmapFull, width, height, Image.ResizeType.CenterInside);
                        break;
                    } catch (OutOfMemoryError e) {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
                // When resizeBitmap hands back its input object, nothing is written to the resized
                // cache file.
                if (bitmapFull != bitmapResized) {
                    cache.save(bitmapResized, cacheFile);
                }
                return bitmapResized;

            } catch (IOException e) {

                // Read failures and memory errors give null, which load passes on and
                // BackgroundExecutorBitmap reports as an error.
                return null;

            } catch (OutOfMemoryError e) {

                return null;

            } finally {

                IOUtils.closeQuietly(stream);
            }
        }

    }

    private InputStream open(int source, String uri, long cacheExpire) throws IOException {

        // Sources: 4 raw resource, 2 assets, 1 file, 0 URL
        if (source == 4) {

            final int id = AndroidApplication.getResourceId(context, uri, "raw");
            if (id == 0) {
                throw new IOException("Cannot find resource: " + uri);

            } else {
                return context.getResources().openRawResource(id);
            }

        } else if (source == 2) {

            return assetManager.open(uri);

        } else if (source == 1) {

            return new FileInputStream(new File(uri));

        } else if (source == 0) {

            return openUrl(new URL(uri), cacheExpire);

        } else {
            throw new IOException("Invalid source type: " + source);
        }
    }

    //endregion

    //region Open URL

    private InputStream openUrl(URL url, long cacheExpire) throws IOException {

        File file = cache.getFile(url, cacheExpire);
        if (file != null && cache.isFileExpired(file, cacheExpire)) {
            downloadToFile(url, file);
        }
        // With caching off the file is null and the network stream is read directly. If a download
        // failed but an older copy exists, that copy is read.
        return file != null && file.exists() ? new FileInputStream(file) : url.openStream();
    }

    private void downloadToFile(URL source, File destination) {

        File file;
        try {
            // The temp file sits beside the destination, so the final rename stays within one
            // directory.
            file = TempFile.create("temp", "image", destination.getParentFile());
        } catch (Throwable ignored) {
            // Without a temp file the download is not cached
            return;
        }

        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            inputStream = source.openStream();
            outputStream = new FileOutputStream(file);
            IOUtils.copy(inputStream, outputStream);
        } catch (IOException ignored) {
            file.delete();
            return;
        } finally {
            IOUtils.closeQuietly(inputStream, outputStream);
        }

        // The old copy must be deleted before the rename; if it cannot be deleted, the old copy
        // stays in use.
        if (destination.exists() && !destination.delete()) {
            return;
        }
        if (!file.renameTo(destination)) {
            file.delete();
        }
    }

    //endregion

    //region Cleanup

    private void cleanup() {

        synchronized (lock) {
            // Runs at most one sweep per 60,000 ms. lastCleanup is updated inside the lock so
            // concurrent callers skip the sweep, and the first sweep comes a minute after
            // construction.
            if (System.currentTimeMillis() - lastCleanup < 60_000) {
                return;
            }
            lastCleanup = System.currentTimeMillis();
        }

        cache.cleanup();
    }

    //endregion
}
