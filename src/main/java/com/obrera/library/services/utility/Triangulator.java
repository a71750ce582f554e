/*
 * Converts float arrays to JTS rings and lets PolygonTriangulator split the polygon. It then
 * copies the three corners of each triangle back out, reversing their order where the winding
 * differs from the one asked for.
 */
package com.obrera.library.services.utility;

import com.badlogic.gdx.math.Vector2;

import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.triangulate.polygon.PolygonTriangulator;

/**
 * Splits a polygon given as flat x,y pairs, with optional holes, into triangles: six floats per
 * triangle, each wound counter-clockwise when asked, else clockwise.
 */
public class Triangulator {

    /**
     * Flattens the points into x,y pairs, e.g. (0,0),(1,0) becomes [0,0,1,0].
     */
    public static float[] triangulate(Vector2[] path, boolean counterClockwise) {
        float[] points = new float[path.length * 2];
        for (int i = 0; i < path.length; i++) {
            points[i * 2] = path[i].x;
            points[i * 2 + 1] = path[i].y;
        }
        return triangulate(points, counterClockwise);
    }

    public static float[] triangulate(float[] polygon, boolean counterClockwise) {
        return triangulate(polygon, new float[0][], counterClockwise);
    }

    public static float[] triangulate(float[] polygon, float[][] holes, boolean counterClockwise) {
        // Fewer than three points (six floats) cannot form a polygon, so the result is empty.
        if (polygon.length < 6) {
            return new float[0];
        }
        LinearRing[] rings = new LinearRing[holes.length];
        for (int i = 0; i < holes.length; i++) {
            rings[i] = ring(holes[i]);
        }
        Polygon shape = MathUtils.GEOMETRY_FACTORY.createPolygon(ring(polygon), rings);
        Geometry triangles = PolygonTriangulator.triangulate(shape);

        // Each triangle fills six floats: x0,y0,x1,y1,x2,y2.
        float[] result = new float[triangles.getNumGeometries() * 6];
        for (int i = 0; i < triangles.getNumGeometries(); i++) {
            // A triangle's coordinates form a closed ring of four, with the first repeated last,
            // so only the first three are read.
            Coordinate[] corners = triangles.getGeometryN(i).getCoordinates();
            // Reversing reads corners 2,1,0 instead of 0,1,2, which flips the winding but keeps
            // the same triangle.
            boolean reverse = Orientation.isCCW(corners) != counterClockwise;
            for (int j = 0; j < 3; j++) {
                Coordinate corner = corners[reverse ? 2 - j : j];
                result[i * 6 + j * 2] = (float) corner.x;
                result[i * 6 + j * 2 + 1] = (float) corner.y;
            }
        }
        return result;
    }

    private static LinearRing ring(float[] points) {
        // One extra slot closes the ring, since JTS needs the last coordinate to equal the first;
        // e.g. 4 points give 5 coordinates.
        Coordinate[] coordinates = new Coordinate[points.length / 2 + 1];
        for (int i = 0; i < points.length / 2; i++) {
            coordinates[i] = new Coordinate(points[i * 2], points[i * 2 + 1]);
        }
        coordinates[coordinates.length - 1] = coordinates[0];
        return MathUtils.GEOMETRY_FACTORY.createLinearRing(coordinates);
    }
}
