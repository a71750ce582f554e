/*
 * Provides the painter with canvases drawn on a SurfaceView's surface. lock() and unlock() wrap
 * the holder's lockCanvas and unlockCanvasAndPost, so every lock must be paired with an unlock of
 * the canvas it returned. The constructors set an opaque pixel format and register the view as its
 * own holder callback, leaving the surface lifecycle methods to subclasses.
 */
package com.obrera.library.widget.editor.editor2d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.obrera.library.widget.editor.editor2d.painter.Data;

public abstract class Editor2DSurfaceView extends SurfaceView implements Data.CanvasProvider, SurfaceHolder.Callback {
    private final boolean hardware = false;

    @SuppressWarnings("WeakerAccess")
    public Editor2DSurfaceView(Context context) {
        this(context, null);
    }

    public Editor2DSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Editor2DSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final SurfaceHolder holder = getHolder();
        holder.setFormat(PixelFormat.OPAQUE);
        holder.addCallback(this);
    }

    @Override public Canvas lock() {
        // Android returns null here while the surface is not valid, so callers must check before
        // drawing.
        return getHolder().lockCanvas();
    }

    @Override public void unlock(Canvas canvas) {
        getHolder().unlockCanvasAndPost(canvas);
    }
}
