/*
 * Stores copies of a 2D segment's endpoints plus its unit direction and length, and answers
 * intersection and projection queries against other segments. No result is signalled by the shared
 * MathUtils.INTERSECTION_NONE instance, so callers must compare with == rather than equals.
 */
package com.obrera.library.services.utility;

import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Vector2;

public class LineSegment {

    public final Vector2 start, end, direction;
    public final float length;

    public LineSegment(LineSegment line) {
        this(line.start, line.end);
    }

    public LineSegment(Vector2 start, Vector2 end) {
        this.end = new Vector2(end);
        this.start = new Vector2(start);
        this.direction = new Vector2(this.end).sub(this.start);
        this.length = this.direction.len();
        // Length is read before nor() normalizes direction in place; reversing the order would
        // leave length at 1 or 0.
        this.direction.nor();
    }

    public Vector2 intersectionWithLine(LineSegment line) {

        Vector2 intersection = new Vector2();
        // Both segments are treated as infinite lines here; only parallel lines give no point.
        if (!Intersector.intersectLines(start, end, line.start, line.end, intersection))
            return MathUtils.INTERSECTION_NONE;

        return intersection;

    }

    public Vector2 intersectionWithLine(LineSegment line, Vector2 fallback) {
        Vector2 intersection = intersectionWithLine(line);
        if (intersection == MathUtils.INTERSECTION_NONE) {
            intersection = new Vector2(fallback);
        }
        return intersection;
    }

    public Vector2 intersectionSegmentWithLine(LineSegment line) {

        Vector2 intersection = intersectionWithLine(line);
        if (intersection != MathUtils.INTERSECTION_NONE) {
            Vector2 intersectionFromStartWithSign = new Vector2(intersection).sub(start);
            // The other segment still counts as an infinite line: with start (0,0) and end (10,0),
            // a crossing at (4,0) lies 4 ≤ 10 along the direction and is returned, while (-3,0)
            // points backwards and is rejected.
            if (intersectionFromStartWithSign.len() <= length && direction.hasSameDirection(intersectionFromStartWithSign)) {
                return intersection;
            }
        }
        return MathUtils.INTERSECTION_NONE;

    }

    public Vector2 intersectionWithSegment(LineSegment line) {

        Vector2 intersection = new Vector2();
        if (!Intersector.intersectSegments(start, end, line.start, line.end, intersection))
            return MathUtils.INTERSECTION_NONE;

        return intersection;

    }

    public float project(Vector2 point) {
        return project(point, true);
    }

    public float project(Vector2 point, boolean abrupt) {
        float projection = MathUtils.project(point, start, end);
        // Fully qualified because this package's MathUtils supplies project; with length 10, 12
        // clamps to 10 and -2 to 0.
        return abrupt ? com.badlogic.gdx.math.MathUtils.clamp(projection, 0, length) : projection;
    }

}
