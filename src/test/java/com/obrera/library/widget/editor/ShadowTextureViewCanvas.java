package com.obrera.library.widget.editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowView;

/**
 * Under Robolectric a TextureView has no surface, so the 2D editor's painter would get no canvas
 * from it: this gives out a canvas over a bitmap of the view's size and keeps the last one posted.
 */
@Implements(TextureView.class)
public class ShadowTextureViewCanvas extends ShadowView {

    /**
     * Set on the painter's thread and polled by the test. Tests set it to null before a repaint to
     * wait for a new frame.
     */
    static volatile Canvas posted = null;

    @Implementation
    protected Canvas lockCanvas() {
        // At least 1 x 1, since a bitmap cannot be created with a zero size before layout.
        return new Canvas(Bitmap.createBitmap(Math.max(1, realView.getWidth()), Math.max(1, realView.getHeight()), Bitmap.Config.ARGB_8888));
    }

    @Implementation
    protected void unlockCanvasAndPost(Canvas canvas) {
        // Only the last canvas is kept; each post replaces the one before.
        posted = canvas;
    }
}
