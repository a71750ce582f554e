/*
 * Hit-testing and selection drawing helpers for the 2D editor. They share static scratch objects
 * between calls, so each method holds a synchronized block on the objects it touches. Path tests
 * build a Region from the path after the canvas matrix is applied. Rectangle tests first widen the
 * rectangle by an aura given in screen pixels, then test the point directly or, with a matrix, go
 * through the path test. Polygon tests instead map the point back through the inverted transform.
 */
package com.obrera.library.widget.editor.editor2d.drawable;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;
import com.obrera.library.services.Rectangle;

@SuppressWarnings("SameParameterValue")
class Helper {
    private static final Region region = new Region();
    private static final Region regionTemp = new Region();
    private static final Path pathRegion = new Path();
    private static final Path pathContains = new Path();
    private static final Rect rectRegion = new Rect();
    private static final Rect rectContains = new Rect();
    private static final RectF rectFRegion = new RectF();
    private static final RectF rectFContains = new RectF();
    private static final RectF rectFContainsDrawable = new RectF();
    private static final PointF[] points = new PointF[]{new PointF(), new PointF(), new PointF(), new PointF()};
    private static final float[] matrixValues = new float[9];
    private static final float[] tempFloat4 = new float[4];
    private static final Matrix matrixTemp = new Matrix();
    private static final Path pathArea = new Path();
    private static final Vector2 tempVector = new Vector2();

    private static Paint paint = createPaint(0x6600B368);

    private static Paint createPaint(final int color) {

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);

        return paint;
    }

    static void drawSelected(final Canvas canvas, final Rectangle rectangle) {

        synchronized (pathArea) {

            pathArea.reset();
            // Each getSide call writes into tempVector and returns it; Java runs the call before
            // reading tempVector.y, so x and y come from the same corner.
            pathArea.moveTo(rectangle.getSideStart(Rectangle.Side.Left, tempVector).x, tempVector.y);
            pathArea.lineTo(rectangle.getSideEnd(Rectangle.Side.Left, tempVector).x, tempVector.y);
            pathArea.lineTo(rectangle.getSideEnd(Rectangle.Side.Right, tempVector).x, tempVector.y);
            pathArea.lineTo(rectangle.getSideStart(Rectangle.Side.Right, tempVector).x, tempVector.y);
            pathArea.close();

            canvas.drawPath(pathArea, paint);
        }
    }

    static boolean contains(final Polygon polygon, final Matrix transform, final PointF point) {

        synchronized (matrixTemp) {

            // A transform that cannot be inverted, such as one with zero scale, makes every point
            // count as outside.
            if (transform.invert(matrixTemp)) {

                tempFloat4[0] = point.x;
                tempFloat4[1] = point.y;

                // Maps the point from slots 0-1 into slots 2-3 and leaves the source untouched, so
                // the polygon is tested in its own untransformed space.
                matrixTemp.mapPoints(tempFloat4, 2, tempFloat4, 0, 1);

                return polygon.contains(tempFloat4[2], tempFloat4[3]);
            }

            return false;
        }
    }

    static boolean contains(final Path path, final Matrix canvasMatrix, final PointF point) {

        synchronized (region) {
            // Coordinates are truncated to int because Region works on whole pixels, so (3.9, 2.9)
            // is tested as (3, 2).
            return region(path, canvasMatrix).contains((int) point.x, (int) point.y);
        }
    }

    static boolean contains(final Path path, final Matrix canvasMatrix, final RectF rectF) {

        synchronized (rectContains) {
            // roundOut grows the rectangle to whole pixels, e.g. (1.2, 1.8, 4.1, 4.9) becomes (1,
            // 1, 5, 5).
            rectF.roundOut(rectContains);
            return contains(path, canvasMatrix, rectContains);
        }
    }

    private static boolean contains(final Path path, final Matrix canvasMatrix, final Rect rect) {

        synchronized (region) {

            // The intersection replaces the shared region, so true means the path and the
            // rectangle overlap by at least one pixel, not that the rectangle lies fully inside.
            region(path, canvasMatrix).op(rect, Region.Op.INTERSECT);

            return !region.isEmpty();
        }
    }

    static boolean contains(final DrawableEditor drawable, final PointF point) {
        return contains(drawable, point, 10);
    }

    static boolean contains(final DrawableEditor drawable, final PointF point, final float aura) {

        synchronized (rectFContainsDrawable) {
            drawable.getBounds(rectFContainsDrawable);
            return contains(rectFContainsDrawable, null, point, aura);
        }
    }

    static boolean contains(final RectF rectF, final Matrix canvasMatrix, final PointF point) {
        return contains(rectF, canvasMatrix, point, 10);
    }

    static boolean contains(final Rectangle rectangle, final PointF point) {
        return rectangle != null && rectangle.contains(point.x, point.y);
    }

    static boolean contains(final RectF rectF, final Matrix canvasMatrix, final PointF point, final float aura) {

        synchronized (rectFContains) {

            rectFContains.set(rectF);

            setRectAura(rectFContains, canvasMatrix, aura);

            if (canvasMatrix == null) {
                return rectFContains.contains(point.x, point.y);
            }

            // The corners go into a closed path so that a rotating or skewing matrix can be
            // applied to the widened rectangle before the Region test.
            points[0].set(rectFContains.left, rectFContains.bottom);
            points[1].set(rectFContains.left, rectFContains.top);
            points[2].set(rectFContains.right, rectFContains.top);
            points[3].set(rectFContains.right, rectFContains.bottom);

            pathContains.reset();
            pathContains.moveTo(points[0].x, points[0].y);
            pathContains.lineTo(points[1].x, points[1].y);
            pathContains.lineTo(points[2].x, points[2].y);
            pathContains.lineTo(points[3].x, points[3].y);
            pathContains.close();

            return contains(pathContains, canvasMatrix, point);
        }
    }

    private static void setRectAura(final RectF rect, final Matrix canvasMatrix, final float aura) {

        synchronized (matrixValues) {

            if (canvasMatrix != null) {
                canvasMatrix.getValues(matrixValues);

                // The aura is divided by the matrix scale so the margin stays the same on screen:
                // with scale 2 and aura 10 the rectangle grows by 5 units per side, which the
                // matrix turns into 10 pixels.
                rect.inset(-aura / (float) getMatrixScale(matrixValues, Matrix.MSCALE_X),
                        -aura / (float) getMatrixScale(matrixValues, Matrix.MSCALE_Y));
            }
            else {
                rect.inset(-aura, -aura);
            }
        }
    }

    private static double getMatrixScale(final float[] f, final int x) {
        // Returns the length of the matrix column, sqrt(scale² + skew²), which still equals the
        // scale when the matrix also rotates; scale 2 rotated 90 degrees has scale 0 and skew 2,
        // giving 2.
        return Math.sqrt(Math.pow(f[x], 2) + Math.pow(f[x == Matrix.MSCALE_X ? Matrix.MSKEW_Y : Matrix.MSKEW_X], 2));
    }

    /**
     * Fills and returns the shared region field, so callers must hold the region lock and read the
     * result before another call replaces it.
     */
    private static Region region(final Path path, final Matrix canvasMatrix) {

        pathRegion.set(path);
        if (canvasMatrix != null)
            pathRegion.transform(canvasMatrix);
        // Region.setPath needs a clip region; clipping to the path's own rounded-out bounds keeps
        // the whole transformed path.
        pathRegion.computeBounds(rectFRegion, true);
        rectFRegion.roundOut(rectRegion);
        regionTemp.set(rectRegion);
        region.setPath(pathRegion, regionTemp);

        return region;
    }
}
