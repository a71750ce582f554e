/*
 * Renders one frame on the libGDX render thread and delivers it as an Android Bitmap through an Rx
 * Observable. The renderer's byte array is produced inside a job posted with Gdx.post. The bitmap
 * is built on a background stream started with RxUtils.background. Render failures, copy failures
 * and a refused post each end the stream with onError.
 */
package com.obrera.library.widget.editor.editor3d;

import android.graphics.Bitmap;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.obrera.library.services.image.Image;
import com.obrera.library.services.rx.RxUtils;

import java.nio.ByteBuffer;

import rx.Observable;

class RenderToImageHelper {

    interface Renderer {
        byte[] render(int width, int height, Camera camera) throws Throwable;
    }

    private RenderToImageHelper() {

    }

    public static Observable<Bitmap> render(int width, int height, Renderer renderer) {
        return Observable.create(subscriber -> {
            if (!Gdx.post(() -> {
                final byte[] bytes;

                try {
                    // The camera argument is always null here, so the renderer receives no camera
                    // from this helper.
                    bytes = renderer.render(width, height, null);
                } catch (Throwable t) {
                    subscriber.onError(t);
                    return;
                }

                RxUtils.background(subscriber1 -> {
                    try {
                        final Bitmap bitmap = Image.INSTANCE.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        // The array must hold at least width*height*4 bytes in ARGB_8888 layout,
                        // for example 20000 bytes for 100x50, or copyPixelsFromBuffer throws and
                        // the subscriber gets an error.
                        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(bytes));
                        subscriber.onNext(bitmap);
                        subscriber.onCompleted();
                    } catch (Throwable t) {
                        subscriber.onError(new Exception(t));
                    }
                    // The inner background stream is completed whether the bitmap step succeeded
                    // or failed.
                    subscriber1.onCompleted();
                }).subscribe();
            })) {
                // A false return means the job was never queued, so the subscriber gets an error
                // rather than waiting for output.
                subscriber.onError(new Exception("Cannot post to render thread"));
            }
        });
    }
}
