/*
 * Records each text drawn along a path and tracks the canvas's transforms in its own matrix, so
 * clip bounds come back in drawing coordinates. save pushes a copy of that matrix, and restore or
 * restoreToCount pop it, which keeps the stack in step with the save count.
 */
package com.obrera.library.widget.editor;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Robolectric's canvas, with the texts drawn along paths (the measurements of walls and rulers)
 * kept as well, and a clip that follows the canvas's matrix as Android's does (Robolectric's
 * ignores it, so the painter would find every drawable of the plan out of view).
 */
@Implements(Canvas.class)
public class ShadowCanvasTextOnPath extends ShadowLegacyCanvas {

    /**
     * Copy-on-write, so a test can iterate it while drawing keeps adding.
     */
    public final List<String> textsOnPath = new CopyOnWriteArrayList<>();

    private final Matrix matrix = new Matrix();
    private final Deque<Matrix> saved = new ArrayDeque<>();

    @Implementation
    protected void drawTextOnPath(String text, Path path, float hOffset, float vOffset, Paint paint) {
        // Only the text is kept; path, offsets and paint are ignored, and nothing is drawn.
        textsOnPath.add(text);
    }

    @Implementation
    protected boolean getClipBounds(Rect bounds) {
        final Matrix inverse = new Matrix();
        // The inverse maps the canvas's pixel rectangle back into drawing coordinates: with a
        // scale of 2 on a 100 by 50 canvas, the bounds come out 0, 0, 50, 25.
        matrix.invert(inverse);
        final RectF rect = new RectF(0, 0, getWidth(), getHeight());
        inverse.mapRect(rect);
        rect.roundOut(bounds);
        return true;
    }

    @Implementation
    protected void setMatrix(Matrix matrix) {
        this.matrix.set(matrix);
    }

    @Implementation
    protected void concat(Matrix matrix) {
        // Pre-concatenation applies the new transform to drawing coordinates before the existing
        // one, as translate, scale and rotate do here.
        if (matrix != null) this.matrix.preConcat(matrix);
    }

    @Override
    @Implementation
    protected void translate(float dx, float dy) {
        super.translate(dx, dy);
        matrix.preTranslate(dx, dy);
    }

    @Override
    @Implementation
    protected void scale(float sx, float sy) {
        super.scale(sx, sy);
        matrix.preScale(sx, sy);
    }

    @Implementation
    protected void rotate(float degrees) {
        matrix.preRotate(degrees);
    }

    @Override
    @Implementation
    protected int save() {
        saved.push(new Matrix(matrix));
        return super.save();
    }

    @Override
    @Implementation
    protected void restore() {
        // An unmatched restore leaves the matrix as it is.
        if (!saved.isEmpty()) matrix.set(saved.pop());
        super.restore();
    }

    /**
     * Pops until the stack is count - 1 deep: after two saves it holds 2, and restoreToCount(2)
     * pops one, which brings back the matrix from before the second save.
     */
    @Override
    @Implementation
    protected void restoreToCount(int count) {
        while (saved.size() > Math.max(0, count - 1)) matrix.set(saved.pop());
        super.restoreToCount(count);
    }
}
