/*
 * Holds one drawable shape as an Android Path, with a stroke color and width, a fill color and an
 * optional material. The public constructor builds the path from a type code and an int array
 * through createPath. Each mutate method returns a new part with one aspect replaced and copies
 * the path, so parts never share a Path object. getFill resolves the fill color against a model's
 * material array.
 */
package com.obrera.library.model.item.model2d;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import com.obrera.library.model.item.ItemMaterial;

public class Model2DPart {

    /**
     * These codes choose how createPath reads its data, and any code other than circle, ellipse,
     * arc or curve, including TYPE_SQUARE, is drawn as a polyline.
     */
    public static final int TYPE_LINE = 0;
    public static final int TYPE_CIRCLE = 3;
    public static final int TYPE_CURVE = 2;
    public static final int TYPE_SQUARE = 1;
    public static final int TYPE_ELLIPSE = 4;
    public static final int TYPE_ARC = 5;

    public final int stroke;
    public final float strokeWidth;
    public final int fill;
    public final ItemMaterial material;
    public final Path path;

    private Model2DPart(int stroke, float strokeWidth, int fill, ItemMaterial material, Path path) {
        this.stroke = stroke;
        this.fill = fill;
        this.strokeWidth = strokeWidth;
        this.material = material;
        this.path = path;
    }

    public Model2DPart(int type, int[] data, boolean closed, ItemMaterial marking, int stroke, float strokeWidth, int fill) {
        // A requested stroke width of 1 or less is stored as 0.5.
        this(stroke, strokeWidth <= 1 ? .5f : strokeWidth, fill, marking, createPath(type, data, closed));
    }

    private static Path createPath(int type, int[] data, boolean closed) {
        Path path = new Path();
        // A null array or one with fewer than two values gives an empty path; otherwise a circle
        // needs four values and an ellipse or arc six.
        if (data == null || data.length < 2) {
            return path;
        }
        if (type == Model2DPart.TYPE_CIRCLE) {
            // Circle data is the center followed by a point on the circle, so the center (0,0)
            // with the point (3,4) gives a radius of 5.
            float radius = (float) distance(data[0], data[1], data[2], data[3]);
            path.addCircle(data[0], data[1], radius, Path.Direction.CCW);
        } else if (type == Model2DPart.TYPE_ELLIPSE) {
            // Each radius is the full distance from the center to its point, not just the x or y
            // difference, so the point (3,4) gives a horizontal radius of 5.
            float radius1 = (float) distance(data[0], data[1], data[2], data[3]);
            float radius2 = (float) distance(data[0], data[1], data[4], data[5]);
            RectF rectF = new RectF(data[0] - radius1, data[1] - radius2, data[0] + radius1, data[1] + radius2);
            path.addOval(rectF, Path.Direction.CCW);
        } else if (type == Model2DPart.TYPE_ARC) {
            // The data gives the left, top, right and bottom of the oval, then the start angle and
            // sweep in degrees as Path.arcTo expects.
            RectF rectF = new RectF(data[0], data[1], data[2], data[3]);
            path.arcTo(rectF, data[4], data[5]);
        } else {

            int start = 0;

            // Curve segments are read from index 0, so the first pair serves as both the start
            // point and the first control point; lines skip that pair.
            if (type == Model2DPart.TYPE_CURVE) {
            } else {
                start = 2;
            }

            path.moveTo(data[0], data[1]);

            // Each step uses six values for a curve or two for a line, so the line data
            // {0,0,10,0,10,10} moves to (0,0) and then draws to (10,0) and (10,10).
            for (int pt = start; pt < data.length; ) {
                if (type == Model2DPart.TYPE_CURVE) {
                    path.cubicTo(data[pt++], data[pt++], data[pt++], data[pt++], data[pt++], data[pt++]);
                } else {
                    path.lineTo(data[pt++],  data[pt++]);
                }
            }

            // The closed flag is applied only to lines and curves; circles, ellipses and arcs
            // never read it.
            if (closed) {
                path.close();
            }
        }


        return path;
    }

    public Model2DPart mutate(Matrix matrix) {
        // The path is copied before it is transformed, so this part's own path stays unchanged.
        Path path_new = new Path(path);
        path_new.transform(matrix);
        return new Model2DPart(stroke, strokeWidth, fill, material, path_new);
    }

    public Model2DPart mutate(int type, int[] data, boolean closed) {
        return new Model2DPart(stroke, strokeWidth, fill, material, createPath(type, data, closed));
    }

    public Model2DPart mutate(Path path) {
        return new Model2DPart(stroke, strokeWidth, fill, material, new Path(path));
    }

    public Model2DPart mutateFill(int color) {
        return new Model2DPart(stroke, strokeWidth, color, material, new Path(path));
    }

    public Model2DPart mutateStroke(int color, float width) {
        return new Model2DPart(color, width, fill, material, new Path(path));
    }

    public Model2DPart mutateMaterial(ItemMaterial material) {
        return new Model2DPart(stroke, strokeWidth, fill, material, new Path(path));
    }

    /**
     * With a material set, the color comes from materials[material.position] when that index is in
     * range, and otherwise from the material itself; without a material, or with a null color, the
     * stored fill is returned.
     */
    public int getFill(ItemMaterial[] materials) {
        if (material != null) {
            Integer colorNew;
            if (material.position < materials.length) {
                colorNew = materials[material.position].colorDraw;
            } else {
                colorNew = material.colorDraw;
            }
            if (colorNew != null) {
                // keep the alpha of the fill, take the RGB from the material color
                int fillNew = 0xFF000000 & fill;
                // For example, a fill of 0x80FFFFFF and a color of 0xFF112233 give 0x80112233.
                fillNew = fillNew | (0xFFFFFF & colorNew);
                return fillNew;
            }
        }
        return fill;
    }

    /**
     * Returns the straight-line distance between two points, used by createPath to turn a point
     * into a radius.
     */
    private static double distance(float x1,float y1,float x2,float y2){
        return Math. sqrt (Math. pow(x2-x1, 2) + Math. pow(y2-y1, 2));
    }
}
