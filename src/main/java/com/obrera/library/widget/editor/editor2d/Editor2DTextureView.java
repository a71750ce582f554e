/*
 * Provides the painter with canvases drawn on a TextureView. Unlike the surface variant, the view
 * is set non-opaque, so content behind it can show through. It registers itself as its own
 * SurfaceTextureListener, leaving the texture callbacks to subclasses.
 */
package com.obrera.library.widget.editor.editor2d;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.TextureView;

import com.obrera.library.widget.editor.editor2d.painter.Data;

public abstract class Editor2DTextureView extends TextureView implements Data.CanvasProvider,
        TextureView.SurfaceTextureListener {
    public Editor2DTextureView(Context context) {
        this(context, null);
    }

    public Editor2DTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Editor2DTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOpaque(false);
        setSurfaceTextureListener(this);
    }

    /**
     * lockCanvas yields null while no surface texture is available, so the result must be checked.
     */
    @Override public Canvas lock() { return lockCanvas(); }
    @Override public void unlock(Canvas canvas) { unlockCanvasAndPost(canvas); }
}
