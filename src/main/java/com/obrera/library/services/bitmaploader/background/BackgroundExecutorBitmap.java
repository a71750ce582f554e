/*
 * Runs bitmap load requests in the background and keeps each result for a separate sender to read.
 * consume decodes the image through one shared BitmapLoaderFromUri and applies an optional
 * post-process rebuilt from the message. It then publishes the bitmap in loadedBitmaps under its
 * id. startup hands the same static maps and lock to BitmapLoaderServiceSenderTask. The loading
 * map holds a state per id so that load and cleanup can arrive in either order.
 */
package com.obrera.library.services.bitmaploader.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.LongSparseArray;

import com.obrera.library.services.backgroundexecutor.BackgroundExecutor;
import com.obrera.library.services.backgroundexecutor.BackgroundExecutorMessage;
import com.obrera.library.services.bitmaploader.background.postprocess.PostProcess;

import java.io.IOException;
import java.lang.reflect.Constructor;

public class BackgroundExecutorBitmap implements BackgroundExecutor<BackgroundExecutorBitmapMessage> {

    private static BitmapLoaderFromUri bitmapLoader;
    /**
     * Every read and write of loadedBitmaps and loading in these files happens under lockLoading,
     * since LongSparseArray has no synchronization of its own.
     */
    private final static LongSparseArray<Bitmap> loadedBitmaps = new LongSparseArray<>();
    private final static Object lockLoading = new Object();
    private final static Object lockSetup = new Object();
    private final static LongSparseArray<Integer> loading = new LongSparseArray<>();

    @Override
    public boolean canConsume(BackgroundExecutorMessage message) {
        return message instanceof BackgroundExecutorBitmapMessage;
    }

    @Override
    public void startup(Context context) {
        BitmapLoaderServiceSenderTask.start(context, lockLoading, loading, loadedBitmaps);
    }

    @Override
    public BackgroundExecutorBitmapMessage consume(Context context, BackgroundExecutorBitmapMessage message) {
        return load(context, message.id, message.source, message.uri, message.width, message.height, message.cacheExpire, createPostProcess(message.postProcessData));
    }

    @Override
    public void cleanup(BackgroundExecutorBitmapMessage message) {
        // With no entry, the id is marked CLEANED so a later load returns at once. When LOADED,
        // the bitmap is dropped and the id forgotten. When LOADING, it is marked CLEANED so the
        // running load discards its result.
        synchronized (lockLoading) {
            if (loading.get(message.id) == null) {
                loading.put(message.id, BackgroundExecutorBitmapMessage.STATE_CLEANED);
            } else if (loading.get(message.id) == BackgroundExecutorBitmapMessage.STATE_LOADED) {
                loadedBitmaps.remove(message.id);
                loading.remove(message.id);
            } else {
                loading.put(message.id, BackgroundExecutorBitmapMessage.STATE_CLEANED);
            }
        }
    }

    private BitmapLoaderFromUri getBitmapLoader(Context context) {

        synchronized (lockSetup) {
            // Built once per process from the application context, so the loader and its cache
            // database are shared by every executor instance.
            if (bitmapLoader == null) {
                bitmapLoader = new BitmapLoaderFromUri(context.getApplicationContext());
            }
        }

        return bitmapLoader;
    }

    private Bitmap loadInternal(Context context, int source, String uri, int width, int height, long cacheExpire, PostProcess postProcess) throws IOException {

        Bitmap bitmap = getBitmapLoader(context).load(source, uri, width, height, cacheExpire);

        if (bitmap != null && postProcess != null) {
            try {
                Bitmap bitmapNew = postProcess.process(context, bitmap);
                // Only a different bitmap replaces the original, and the original is then
                // recycled. If process returns null or the same object, the original is kept.
                if (bitmapNew != null && !bitmapNew.equals(bitmap)) {
                    bitmap.recycle();
                    bitmap = bitmapNew;
                }
            } catch (OutOfMemoryError e) {
                // The decoded bitmap is recycled before rethrowing, so each retry starts without
                // holding it.
                bitmap.recycle();
                throw e;
            }
        }
        return bitmap;
    }

    private BackgroundExecutorBitmapMessage load(Context context, long id, int source, String uri, int width, int height, long cacheExpire, final PostProcess postProcess) {
        try {

            synchronized (lockLoading) {
                // An entry here means the id was cleaned before loading or is already loading. In
                // either case the entry is removed and null is returned.
                if (loading.get(id) != null) {
                    loading.remove(id);
                    return null;
                }
                loading.put(id, BackgroundExecutorBitmapMessage.STATE_LOADING);
            }

            Bitmap bitmap = null;
            boolean outOfMemory = false;

            // Up to 10 attempts, one second apart, retried only on OutOfMemoryError, while an
            // IOException jumps to the catch below. BitmapLoaderFromUri.load turns other
            // throwables into IOException, so retries here follow memory errors from the
            // post-process step.
            for (int i = 0; i < 10; i++) {
                try {
                    bitmap = loadInternal(context, source, uri, width, height, cacheExpire, postProcess);
                    outOfMemory = false;
                    break;
                } catch (OutOfMemoryError e) {
                    outOfMemory = true;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        // Could not sleep
                    }
                }
            }
            if (bitmap == null) {
                throw new IOException("Could not load image - " + (outOfMemory ? "no memory" : "unknown"));
            }


            synchronized (lockLoading) {
                // If cleanup ran during the load, the state is no longer LOADING. The result is
                // then not published and the id is forgotten.
                if (loading.get(id) == null ||
                        loading.get(id) != BackgroundExecutorBitmapMessage.STATE_LOADING) {
                    loading.remove(id);
                    return null;
                }
                loadedBitmaps.put(id, bitmap);
                loading.put(id, BackgroundExecutorBitmapMessage.STATE_LOADED);
            }

            // The reply holds only size figures; the sender writes the pixels for this id on
            // request.
            return new BackgroundExecutorBitmapMessage(id, bitmap.getWidth(), bitmap.getHeight(), bitmap.getByteCount());

        } catch (IOException e) {
            synchronized (lockLoading) {
                loading.remove(id);
            }
            return new BackgroundExecutorBitmapMessage(id, e.getMessage());
        }

    }

    private PostProcess createPostProcess(Bundle postProcessData) {
        try {
            // Any failure yields null, and the image is then loaded without post-processing.
            // Failures include a null bundle, an unknown class, or a class without a public Bundle
            // constructor.
            final String postProcessClass = postProcessData.getString("class");
            final Class<?> postProcess = Class.forName(postProcessClass);
            final Constructor<?> postProcessConstructor = postProcess.getConstructor(Bundle.class);
            return (PostProcess) postProcessConstructor.newInstance(postProcessData.getBundle("data"));
        } catch (Exception e) {
            return null;
        }
    }
}
