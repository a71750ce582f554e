/*
 * Small math helpers on libGDX vectors, random integers and a shared JTS geometry factory with an
 * empty polygon constant.
 */
package com.obrera.library.services.utility;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;

public class MathUtils {

    /**
     * Shared mutable instances; callers must not change them.
     */
    public static final Vector2 AXIS_2D_X = new Vector2(1,0);
    public static final Vector2 AXIS_2D_Y = new Vector2(0,1);

    public static final GeometryFactory GEOMETRY_FACTORY = new GeometryFactory();
    /**
     * A polygon built from a null shell.
     */
    public static final Polygon GEOMETRY_EMPTY = GEOMETRY_FACTORY.createPolygon((LinearRing) null);

    /**
     * Rounds the argument in place and returns the same instance.
     */
    public static Vector2 roundToWholeCoordinates(Vector2 vector) {
        vector.x = Math.round(vector.x);
        vector.y = Math.round(vector.y);
        return vector;
    }

    public static int random(final int maximum) {
        // Returns 0..maximum: for maximum 2, random*3 in (0,1] gives 0, (1,2] gives 1, (2,3) gives
        // 2; an exact 0 would give -1 and is clamped to 0.
        return java.lang.Math.max((int) java.lang.Math.ceil(Math.random() * (maximum + 1)) - 1, 0);
    }

    public static int randomAround(final int size) {
        // Yields a value in [-size, size], since random(2*size) returns 0..2*size.
        return size - random(2 * size);
    }

    public static float angle(Vector3 d1, Vector3 d2) {
        // Angle in degrees from the normalised dot product; a zero-length vector makes it NaN.
        return (float) Math.toDegrees(Math.acos(d1.dot(d2) / (d1.len() * d2.len())));
    }

    public static float toAnglePositiveRadians(final float angle) {
        return angle > 0 ? angle : angle % 360 + (float)Math.PI * 2;
    }
}
