/*
 * Turns a flat x,y coordinate array describing a room outline into the data the layout code
 * queries. It produces wall segments ordered from shortest to longest, a JTS geometry made by
 * unioning the polygon's triangles, and a point-in-polygon test on the raw coordinates. Everything
 * is built once in the constructor and stored in final fields.
 */
package com.obrera.library.assistant;

import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Vector2;
import com.obrera.library.services.utility.MathUtils;
import com.obrera.library.services.utility.Triangulator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Polygon;

public class Area {

    public final AreaWall[] walls;

    public final Geometry geometry;

    private final float[] points;

    /**
     * Expects x,y pairs. No segment is added from the last point back to the first, so the closing
     * wall exists only when the array repeats its first point at the end.
     */
    public Area(float[] polygon) {
        this.points = polygon;

        Vector2 pointPrevious = new Vector2();
        Vector2 pointCurrent = new Vector2();
        List<AreaWall> walls = new ArrayList<>();
        for (int i = 0; i < polygon.length; i += 2) {
            pointCurrent.set(polygon[i], polygon[i + 1]);
            // Skips the first point and zero-length segments, so (0,0),(0,0),(4,0) yields a single
            // wall.
            if (i > 0 && !pointPrevious.equals(pointCurrent)) {
                // Copies are taken because pointPrevious and pointCurrent are reused on every
                // iteration.
                walls.add(new AreaWall(new Vector2(pointPrevious), new Vector2(pointCurrent)));
            }
            pointPrevious.set(pointCurrent);
        }
        // Sorts by the sign of the float difference rather than casting it to int, which would
        // treat walls differing by less than 1 as equal.
        Collections.sort(walls, (o1, o2) -> {
            float val = o1.length - o2.length;
            return val > 0 ? 1 : val < 0 ? -1 : 0;
        });
        this.walls = walls.toArray(new AreaWall[0]);

        Geometry geo = MathUtils.GEOMETRY_EMPTY;
        final float[] triangles = Triangulator.triangulate(polygon, true);
        // Each triangle takes six floats, three x,y vertices, and is closed by repeating its first
        // vertex.
        for (int i = 0; i < triangles.length; i += 6) {
            Polygon p = MathUtils.GEOMETRY_FACTORY.createPolygon(new Coordinate[]{
                    new Coordinate(triangles[i + 0], triangles[i + 1]),
                    new Coordinate(triangles[i + 2], triangles[i + 3]),
                    new Coordinate(triangles[i + 4], triangles[i + 5]),
                    new Coordinate(triangles[i + 0], triangles[i + 1]),
            });
            // Zero-area triangles are left out of the union.
            if (p.getArea() > 0) {
                geo = geo.union(p);
            }
        }

        this.geometry = geo;
    }

    /**
     * Tests against the raw outline coordinates, not the triangulated geometry.
     */
    boolean isPointInArea(Vector2 point) {
        return Intersector.isPointInPolygon(points, 0, points.length, point.x, point.y);
    }
}
