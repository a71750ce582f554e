package com.obrera.library.services.bitmaploader;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.obrera.library.services.backgroundexecutor.BackgroundExecutorClient;
import com.obrera.library.services.backgroundexecutor.BackgroundExecutorService;
import com.obrera.library.services.bitmaploader.background.BackgroundExecutorBitmapMessage;
import com.obrera.library.services.bitmaploader.background.postprocess.PostProcess;
import com.obrera.library.services.bitmaploader.cache.BitmapCache;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.rx.RxUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Subscriber;

/**
 * Loads bitmaps through the background executor service: the service decodes the image, this side
 * reads its pixels over the service's local socket, keeps them in the bitmap cache and hands them
 * to the target on the main thread. Sources: 0 URL, 1 file, 2 asset, 4 raw resource by name, 10
 * download into the file cache only.
 */
@Singleton
public class BitmapLoader extends BackgroundExecutorClient<BackgroundExecutorBitmapMessage, Bitmap> {

    /**
     * Wait limit for each load; no answer within it fails the load.
     */
    private static final long TIMEOUT = 60_000;

    private final Application context;
    private final BitmapCache cache;

    @Inject
    public BitmapLoader(Application context, BitmapCache cache) {
        super(context);
        this.context = context;
        this.cache = cache;
    }

    /**
     * Starts loading into the target. Bitmaps without post-processing are shared through the
     * cache, keyed by source, uri and size.
     */
    public LoadInfo load(final int source, final String uri, final int width, final int height, final BitmapTarget target, final long cacheExpire, final PostProcess postProcess) {
        final LoadInfo info = new LoadInfo(target);
        // Source 1, 200x100, uri "a.png" gives "1:200x100:a.png". A post-processed bitmap gets no
        // key and is never cached, as its pixels depend on the step.
        final Object key = postProcess == null ? source + ":" + width + "x" + height + ":" + uri : null;

        // The target learns the loader before any result reaches it.
        target.setBitmapLoader(this);

        RxUtils.<Bitmap>backgroundNewThread(subscriber -> {
            try {
                Bitmap bitmap = key == null ? null : cache.get(key);
                // A load cancelled by now sends no request to the service.
                if (bitmap == null && !info.isCancelled()) {
                    // Blocks this thread until the answer or the timeout; null means no answer.
                    bitmap = load(new BackgroundExecutorBitmapMessage(getNextMessageIdChecked(), source, uri, width, height, cacheExpire, postProcess), TIMEOUT);
                    if (bitmap == null) {
                        throw new IOException("Could not load image - no response: " + uri);
                    }
                    // Only a fresh load is stored; a cache hit is not stored again.
                    if (key != null) cache.set(key, bitmap);
                }
                subscriber.onNext(bitmap);
                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriber.onError(e);
            }
        }).subscribe(new Subscriber<Bitmap>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // Errors of a cancelled or disposed load are dropped.
                if (!info.isCancelled() && !target.isDisposed()) {
                    target.setResult(null, e);
                }
            }

            @Override
            public void onNext(Bitmap bitmap) {
                // A target that is no longer wanted gives its use of the bitmap back at once.
                if (info.isCancelled() || target.isDisposed()) {
                    dispose(bitmap);
                } else {
                    target.setResult(bitmap, null);
                }
            }
        });

        return info;
    }

    public void dispose(Bitmap bitmap) {
        cache.dispose(bitmap);
    }

    private long getNextMessageIdChecked() throws IOException {
        final long id = getNextMessageId();
        // A negative id means the service is not connected.
        if (id < 0) {
            throw new IOException("Background service not available");
        }
        return id;
    }

    /**
     * Reads the loaded pixels from the service, then lets the service drop its copy.
     */
    @Override
    protected Bitmap loadResponse(BackgroundExecutorBitmapMessage message) throws Throwable {
        try {
            if (message.error != null) {
                throw new IOException(message.error);
            }

            // Sized from the service's answer; it must hold every pixel of the bitmap created
            // below (at 4 bytes per pixel, 100x50 needs 20000 bytes) or copyPixelsFromBuffer
            // throws.
            final byte[] data = new byte[message.size];

            final LocalSocket socket = new LocalSocket();
            try {
                socket.connect(new LocalSocketAddress(BackgroundExecutorService.getSocketName(context)));
                // The id tells the service which decoded image to send.
                new DataOutputStream(socket.getOutputStream()).writeLong(message.id);
                // Blocks until all size bytes arrive; a socket closed early throws EOFException.
                new DataInputStream(socket.getInputStream()).readFully(data);
            } finally {
                socket.close();
            }

            final Bitmap bitmap = cache.createForLoading(message.width, message.height);
            if (bitmap == null) {
                throw new IOException("Could not load image - no memory");
            }
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data));
            return bitmap;

        } finally {
            // Runs on error too, so the service always drops its copy.
            sendComplete(message);
        }
    }

    /**
     * Handle of one load; cancelling it keeps the result from reaching the target.
     */
    public static class LoadInfo {

        private final BitmapTarget target;
        /**
         * volatile because cancel runs on the caller's thread while the checks run on the loading
         * thread.
         */
        private volatile boolean cancelled = false;

        LoadInfo(BitmapTarget target) {
            this.target = target;
        }

        public BitmapTarget getTarget() {
            return target;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
