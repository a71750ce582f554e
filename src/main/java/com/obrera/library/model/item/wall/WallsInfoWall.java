/*
 * Builds the outline of one wall from its centre line: a top and a bottom line offset to either
 * side, plus start and end caps joining bottom to top. getPath walks those pieces into a point
 * list. getPolygonPoints flattens that list to x,y floats, optionally shifted by the wall's
 * origin.
 */
package com.obrera.library.model.item.wall;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.services.utility.LineSegment;

public class WallsInfoWall {

    public final Wall wall;

    public final LineSegment middle;
    public final LineSegment top;
    public final LineSegment bottom;

    public final LineSegment[] start;
    public final LineSegment[] end;

    public WallsInfoWall(Wall wall) {
        this.wall = wall;

        int wallDepth = wall.getMinimumWidth();

        middle = new LineSegment(
            wall.getPoint(new Vector2(), false, true),
            wall.getPoint(new Vector2(), false, false)
        );

        // The centre line's direction is rotated a quarter turn counter-clockwise. The top is
        // pushed along it by width minus minimum width, and the bottom the other way by the
        // minimum width. For example, width 20 and minimum 5 place the top 15 units to one side
        // and the bottom 5 units to the other.
        Vector2 directionAdjust = new Vector2(middle.direction).rotate90(1);
        Vector2 offset = new Vector2(directionAdjust).scl(wall.getWidth() - wallDepth);

        // add mutates offset here, and the next line resets it with set, so these two statements
        // must stay in this order.
        top = new LineSegment(new Vector2(middle.start).add(offset), offset.add(middle.end));
        bottom = new LineSegment(new Vector2(middle.start).add(offset.set(directionAdjust).scl(-wallDepth)), offset.add(middle.end));

        start = new LineSegment[] { new LineSegment(bottom.start, top.start) };
        end = new LineSegment[] { new LineSegment(bottom.end, top.end) };
    }

    @SuppressWarnings("CopyConstructorMissesField")
    public WallsInfoWall(WallsInfoWall item) {
        // Only wall, top, middle and bottom are copied. The caps are rebuilt as single default
        // segments, so any extra cap segments in the source are dropped.
        this(item.wall, item.top, item.middle, item.bottom);
    }

    public WallsInfoWall(Wall wall, LineSegment top, LineSegment middle, LineSegment bottom) {
        this(
                wall,
                top,
                middle,
                bottom,
                new LineSegment[] { new LineSegment(bottom.start, top.start) },
                new LineSegment[] { new LineSegment(bottom.end, top.end) }
        );
    }

    public WallsInfoWall(Wall wall, LineSegment top, LineSegment middle, LineSegment bottom, LineSegment[] start, LineSegment[] end) {
        this.wall = wall;

        this.top = top;
        this.middle = middle;
        this.bottom = bottom;

        this.start = start;
        this.end = end;
    }

    public Vector2[] getPath() {
        // The array holds one point per start cap, the top start, one point per end cap, then the
        // bottom end and the bottom start.
        final Vector2[] result = new Vector2[start.length + end.length + 3];

        int i = 0;

        for (LineSegment line : start) {
            result[i++] = new Vector2(line.start);
        }
        result[i++] = new Vector2(top.start);

        for (int j = end.length - 1; j >= 0; j--) {
            result[i++] = new Vector2(end[j].end);
        }

        result[i++] = new Vector2(bottom.end);
        result[i] = new Vector2(bottom.start);

        return result;
    }

    public float[] getPolygonPoints(boolean origin) {

        final Vector2[] path = getPath();
        // The last point is omitted because, with default caps, it repeats the first point,
        // bottom.start. The path holds fresh copies, so shifting them in place leaves the wall's
        // own vectors untouched.
        final float[] vertices = new float[(path.length - 1) * 2];

        final Vector2 originCenter = new Vector2();

        if (origin) {
            wall.getOrigin(originCenter);
        }

        for (int i = 0; i < path.length - 1; i ++) {
            vertices[i * 2] = path[i].add(originCenter).x;
            vertices[i * 2 + 1] = path[i].y;
        }

        return vertices;
    }
}
