/*
 * Serves one pixel request per task over a local socket. It reads a bitmap id and, if that id is
 * LOADED, copies the bitmap's raw pixels through a pooled buffer to the socket. It shares the
 * loading map, bitmap map and lock that BackgroundExecutorBitmap fills.
 */
package com.obrera.library.services.bitmaploader.background;

import android.graphics.Bitmap;
import android.net.LocalSocket;
import android.os.AsyncTask;
import android.util.LongSparseArray;

import com.obrera.library.services.bitmaploader.buffers.ByteBufferManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.Buffer;

class BitmapLoaderServiceSender extends AsyncTask<Object, Void, Void> {

    private final Object lockLoading;
    private final LocalSocket socket;
    private final ByteBufferManager bufferManager;
    private final LongSparseArray<Integer> loading;
    private final LongSparseArray<Bitmap> loadedBitmaps;

    public BitmapLoaderServiceSender(LocalSocket socket, Object lockLoading, ByteBufferManager bufferManager, LongSparseArray<Integer> loading, LongSparseArray<Bitmap> loadedBitmaps) {
        this.lockLoading = lockLoading;
        this.socket = socket;
        this.bufferManager = bufferManager;
        this.loading = loading;
        this.loadedBitmaps = loadedBitmaps;
    }

    @Override
    protected Void doInBackground(Object... params) {
        ByteBufferManager.ByteBufferContainer data = null;
        try {
            final long id = new DataInputStream(socket.getInputStream()).readLong();

            final Bitmap bitmap;
            synchronized (lockLoading) {
                // A missing entry reads as -1, so only a LOADED id yields a bitmap. Otherwise
                // nothing is written and the socket is simply closed.
                if ((loading.get(id) != null ? loading.get(id) : -1) == BackgroundExecutorBitmapMessage.STATE_LOADED) {
                    bitmap = loadedBitmaps.get(id);
                } else {
                    bitmap = null;
                }
            }
            if (bitmap != null) {
                data = bufferManager.lock(bitmap.getByteCount());
                ((Buffer) data.buffer).rewind();
                // The buffer was rewound to position 0 just before this, so the pixels fill it
                // from the start and the first getByteCount bytes are written out.
                bitmap.copyPixelsToBuffer(data.buffer);
                socket.getOutputStream().write(data.buffer.array(), 0, bitmap.getByteCount());
            }

        } catch (IOException ignored) {
        } finally {
            // The buffer goes back to the manager and the socket is closed on every path,
            // including read or write failures.
            if (data != null) {
                bufferManager.unlock(data);
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
        return null;
    }
}
