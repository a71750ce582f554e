/*
 * Models a furniture footprint as a rectangle rotated about its center, and keeps three views of
 * its four corners in step: Vector2 points, a JTS polygon and a libGDX polygon. Each position or
 * rotation setter, and each constructor, ends by calling resetPoints, which recomputes the corners
 * and writes them into both polygons. The getters hand out those same polygon objects, so a holder
 * sees them change when the box moves. Clearance geometry is built on request from the current
 * corners as a separate JTS polygon with every corner pushed outward.
 */
package com.obrera.library.assistant;

import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;
import com.obrera.library.services.utility.MathUtils;

import org.locationtech.jts.geom.Coordinate;

public class LayoutBox {

    /**
     * Half of the rounded-up furniture size, e.g. width 7.2 gives ceil 8 and a half-width of 4.
     */
    final Vector2 sizeHalf = new Vector2();
    public final Vector2 position = new Vector2();

    private final Vector2[] points = new Vector2[]{new Vector2(), new Vector2(), new Vector2(), new Vector2()};
    /**
     * Corner coordinates passed to the JTS factory; resetPoints overwrites their x and y in place
     * rather than building a new polygon.
     */
    private final Coordinate[] coordinates = new Coordinate[]{new Coordinate(0, 1), new Coordinate(1, 1), new Coordinate(1, 0), new Coordinate(0, 0)};
    private final float[] polygonVertices = new float[]{0, 1, 1, 1, 1, 0, 0, 0};

    private final Polygon polygon = new Polygon(polygonVertices);
    private final org.locationtech.jts.geom.Polygon polygonInternal = createPolygonInternal();

    private float rotation;

    public LayoutBox(Furniture furniture) {
        this(furniture, 0f, 0f);
    }

    public LayoutBox(Furniture furniture, float x, float y) {
        this(furniture, x, y, 0f);
    }

    public LayoutBox(Furniture furniture, float x, float y, float rotation) {
        // Width and height are rounded up before halving, so the footprint never ends up smaller
        // than the furniture.
        sizeHalf.set((float)Math.ceil(furniture.width), (float)Math.ceil(furniture.height)).scl(0.5f);
        setPositionAndRotation(x, y, rotation);
    }

    /** Clone with margin */
    public LayoutBox(LayoutBox box) {this(box, 0);}
    public LayoutBox(LayoutBox box, float margin) {
        // Adding margin / 2 to each half grows the full width and height by the margin, e.g.
        // half-width 10 with margin 5 gives ceil(12.5) = 13.
        sizeHalf.set((float)Math.ceil(box.sizeHalf.x + margin / 2f), (float)Math.ceil(box.sizeHalf.y + margin / 2f));
        rotation = box.rotation;
        points[0].set(box.points[0]);
        points[1].set(box.points[1]);
        points[2].set(box.points[2]);
        points[3].set(box.points[3]);
        position.set(box.position);

        resetPoints();
    }

    /**
     * Copies size and rotation but places the copy at a new center, and recomputes the corners for
     * that center.
     */
    LayoutBox(LayoutBox box, Vector2 position) {
        sizeHalf.set(box.sizeHalf);
        rotation = box.rotation;
        setPosition(position.x, position.y);
    }

    private org.locationtech.jts.geom.Polygon createPolygonInternal() {
        // The ring repeats the same coordinates[0] object to close itself, so the first and last
        // points stay equal when resetPoints mutates them.
        return MathUtils.GEOMETRY_FACTORY.createPolygon(new Coordinate[]{coordinates[0], coordinates[1], coordinates[2], coordinates[3], coordinates[0]});
    }

    public LayoutBox setRotation(float rotation) {
        this.rotation = rotation;
        resetPoints();
        return this;
    }

    public void setPosition(float x, float y) {
        position.set(x, y);
        resetPoints();
    }

    public void setPositionAndRotation(float x, float y, float rotation) {
        position.set(x, y);
        this.rotation = rotation;
        resetPoints();
    }

    public Vector2 getPosition(Vector2 out) {
        return out.set(position);
    }

    public float getRotation() {
        return rotation;
    }

    public Vector2[] getPoints() {
        return points;
    }

    private void resetPoints() {
        // Corners go top-left, top-right, bottom-right, bottom-left in the local frame, are
        // rotated by rotation in degrees, then moved to position; e.g. half-size (4, 2), rotation
        // 90 and position (10, 10) turn (-4, 2) into (-2, -4) and then (8, 6).
        MathUtils.roundToWholeCoordinates(points[0].set(-sizeHalf.x, sizeHalf.y).rotate(rotation).add(position));
        MathUtils.roundToWholeCoordinates(points[1].set(sizeHalf.x, sizeHalf.y).rotate(rotation).add(position));
        MathUtils.roundToWholeCoordinates(points[2].set(sizeHalf.x, -sizeHalf.y).rotate(rotation).add(position));
        MathUtils.roundToWholeCoordinates(points[3].set(-sizeHalf.x, -sizeHalf.y).rotate(rotation).add(position));

        coordinates[0].x = points[0].x;
        coordinates[0].y = points[0].y;

        coordinates[1].x = points[1].x;
        coordinates[1].y = points[1].y;

        coordinates[2].x = points[2].x;
        coordinates[2].y = points[2].y;

        coordinates[3].x = points[3].x;
        coordinates[3].y = points[3].y;

        // The JTS polygon caches derived data such as its envelope, so it has to be told that its
        // coordinates changed.
        polygonInternal.geometryChanged();

        polygonVertices[0] = points[0].x;
        polygonVertices[1] = points[0].y;

        polygonVertices[2] = points[1].x;
        polygonVertices[3] = points[1].y;

        polygonVertices[4] = points[2].x;
        polygonVertices[5] = points[2].y;

        polygonVertices[6] = points[3].x;
        polygonVertices[7] = points[3].y;

        polygon.setVertices(polygonVertices);
    }

    public Polygon getGeometryLibGdxPolygon() {
        return polygon;
    }

    /**
     * Despite the name, no new polygon is created: the same live instance is returned on every
     * call.
     */
    public org.locationtech.jts.geom.Polygon createGeometry() {
        return polygonInternal;
    }

    public org.locationtech.jts.geom.Polygon createGeometryClearance(Furniture furniture) {
        // Clearance values are read in the order left, top, right, bottom; a null array falls back
        // to zero clearance, which returns the box geometry itself.
        if (furniture.clearance == null) {
            return createGeometryClearance(0f, 0f, 0f, 0f);
        } else {
            return createGeometryClearance(furniture.clearance[0], furniture.clearance[1], furniture.clearance[2], furniture.clearance[3]);
        }
    }
    public org.locationtech.jts.geom.Polygon createGeometryClearance(float left, float top, float right, float bottom) {
        // Each offset is rotated with the box, so a left clearance always pushes away from the
        // box's own left side, whatever the rotation.
        Vector2 clearanceMin = new Vector2(-left, -bottom).rotate(rotation);
        Vector2 clearanceMax = new Vector2(right, top).rotate(rotation);
        Vector2 clearanceTopLeft = new Vector2(-left, top).rotate(rotation);
        Vector2 clearanceBottomRight = new Vector2(right, -bottom).rotate(rotation);

        // Both vectors are zero only when all four clearances are zero; in that case the shared
        // live box polygon is returned instead of a new one.
        if (clearanceMin.isZero() && clearanceMax.isZero()) {
            return createGeometry();
        }

        Coordinate[] coordinates = {
            new Coordinate(points[0].x + clearanceTopLeft.x, points[0].y + clearanceTopLeft.y),
            new Coordinate(points[1].x + clearanceMax.x, points[1].y + clearanceMax.y),
            new Coordinate(points[2].x + clearanceBottomRight.x, points[2].y + clearanceBottomRight.y),
            new Coordinate(points[3].x + clearanceMin.x, points[3].y + clearanceMin.y)
        };

        coordinates = new Coordinate[]{coordinates[0], coordinates[1], coordinates[2], coordinates[3], coordinates[0]};

        return MathUtils.GEOMETRY_FACTORY.createPolygon(coordinates);
    }

    @Override
    public String toString() {
        // Lists the four corners in corner order, separated by commas.
        StringBuilder builder = new StringBuilder();

        for (Vector2 point : points) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(point.toString());
        }

        return builder.toString();
    }
}
